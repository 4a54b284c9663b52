/*
 * Checks that every id in the generated R classes equals what the runtime resource table resolves
 * for the same type and name, so hand-written ids cannot drift from the packaged resources.
 */
package com.solvozo.app

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun handWrittenIdsMatchTheResourceApk() {
        // Collects each declared field of the listed R classes as type, name and id, skipping
        // names starting "ime_" and the name "method".
        val shipped = listOf(
            R.color::class.java, R.drawable::class.java, R.font::class.java, R.mipmap::class.java,
            R.string::class.java, R.style::class.java, R.xml::class.java,
        ).flatMap { type ->
            type.declaredFields.map { Triple(type.simpleName, it.name, it.getInt(null)) }
        }.filterNot { (_, name, _) -> name.startsWith("ime_") || name == "method" }
        for ((type, name, id) in shipped) {
            // Style fields use underscores where resource names use dots, so Theme_A_B is looked
            // up as Theme.A.B.
            val resName = if (type == "style") name.replace('_', '.') else name
            assertEquals("$type/$name", id, context.resources.getIdentifier(resName, type, context.packageName))
        }
        assertEquals("SolvoZo", context.getString(R.string.app_name))
    }
}
