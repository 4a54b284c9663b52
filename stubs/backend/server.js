'use strict';
// Stand-in for the SolvoZo app's backend, written from the app's client calls alone (BackendClient*.kt, *Body.kt,
// AiTransformClient.kt, RealtimeTranscriptionClient.kt, MeetingIntelligenceContract.kt, MobileAuthRoutes.kt), for
// local runs and tests. It keeps everything in memory and computes every answer from what it is sent: REST over
// node:http, Socket.IO namespaces /ai (summaries and meeting intelligence by plain text rules) and /flux-speech
// (a speech-recognition stand-in that reports the voiced segments it finds in the audio by frame energy), and a
// stand-in for the Google sign-in redirect.
// Env: PORT (default 8787; 0 picks a free port), ACCESS_TTL_SECONDS (access-token lifetime, default 86400),
// FLUX_AUTO_STOP_SILENCE_MS (silence that ends a /flux-speech session, default 30000), FLUX_SESSION_WARNING_SECONDS
// (audio received before a /flux-speech session is warned of its limit, default 3300).
const http = require('node:http');
const crypto = require('node:crypto');
const { Server } = require('socket.io');

const PORT = Number(process.env.PORT ?? 8787);
const ACCESS_TTL_MS = Number(process.env.ACCESS_TTL_SECONDS ?? 86400) * 1000;
const OAUTH_CODE_TTL_MS = 5 * 60 * 1000;
const GOOGLE_STAND_IN_EMAIL = 'google.user@example.com';
const UUID_PATTERN = /^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$/i;
const ENTRY_SOURCES = ['TEXT', 'VOICE', 'IMPORT'];

// ---- in-memory store ----
const users = new Map(); // id -> {id, email, salt, hash, createdAt}
const accessTokens = new Map(); // token -> {userId, sessionId, expiresAt}
const refreshTokens = new Map(); // token -> {userId, sessionId}
const oauthCodes = new Map(); // code -> {challenge, expiresAt}
const notes = new Map(); // id -> note
const noteRequests = new Map(); // userId + ' ' + clientRequestId -> noteId
const transcriptions = new Map(); // id -> transcription
let sequence = 0;
const styles = [
  { id: 'concise', name: 'Concise', category: 'summary', prompt: 'Write a brief summary: the key points, decisions and action items only.' },
  { id: 'detailed', name: 'Detailed', category: 'summary', prompt: 'Write a detailed summary with every key point, the decisions, the action items and the open questions.' },
  { id: 'actions', name: 'Action items', category: 'follow-up', prompt: 'List the action items and decisions only.' },
];

const now = () => new Date().toISOString();
const randomToken = () => crypto.randomBytes(32).toString('base64url');
const hashPassword = (password, salt) => crypto.scryptSync(password, salt, 32).toString('hex');
const isText = (value) => typeof value === 'string' && value.trim() !== '';

class HttpError extends Error {
  constructor(status, message) { super(message); this.status = status; }
}
const fail = (status, message) => { throw new HttpError(status, message); };

function issueTokens(userId, sessionId = crypto.randomUUID()) {
  const accessToken = randomToken();
  const refreshToken = randomToken();
  accessTokens.set(accessToken, { userId, sessionId, expiresAt: Date.now() + ACCESS_TTL_MS });
  refreshTokens.set(refreshToken, { userId, sessionId });
  return { accessToken, refreshToken };
}

function authResponse(user) {
  return { user: { id: user.id, email: user.email }, tokens: issueTokens(user.id) };
}

function createUser(email, password) {
  const salt = crypto.randomBytes(16).toString('hex');
  const user = { id: crypto.randomUUID(), email, salt, hash: hashPassword(password, salt), createdAt: now() };
  users.set(user.id, user);
  return user;
}

const findUserByEmail = (email) => [...users.values()].find((user) => user.email === email.toLowerCase());

// Returns the user id of a valid, unexpired access token, or null.
function userIdForAccessToken(token) {
  const record = typeof token === 'string' ? accessTokens.get(token) : undefined;
  if (record && record.expiresAt <= Date.now()) accessTokens.delete(token);
  return record && record.expiresAt > Date.now() && users.has(record.userId) ? record.userId : null;
}

function revokeSession(sessionId) {
  for (const [token, record] of accessTokens) if (record.sessionId === sessionId) accessTokens.delete(token);
  for (const [token, record] of refreshTokens) if (record.sessionId === sessionId) refreshTokens.delete(token);
  // The session's live sockets are closed by the server too.
  for (const name of ['/ai', '/flux-speech']) {
    for (const socket of io.of(name).sockets.values()) if (socket.data.sessionId === sessionId) socket.disconnect(true);
  }
}

function requireEmail(body) {
  if (!isText(body.email) || !/^[^\s@]+@[^\s@]+\.[^\s@]+$/.test(body.email.trim())) fail(400, 'email must be an email');
  return body.email.trim().toLowerCase();
}

// ---- text rules shared by notes, /ai summaries and meeting intelligence ----
function sentences(text) {
  return String(text)
    .split(/(?<=[.!?])\s+|\n+/)
    .map((sentence) => sentence.trim())
    .filter((sentence) => /[\p{L}\p{N}]/u.test(sentence));
}

function truncate(text, maximum) {
  return text.length <= maximum ? text : `${text.slice(0, maximum - 1).trimEnd()}…`;
}

const QUESTION = /\?/;
const DECISION = /\b(decided|decide|decision|agreed|agree|approved)\b/i;
const ACTION = /\b(will|todo|to-do|action item|needs? to|follow up)\b/i;

function classify(sentence) {
  if (QUESTION.test(sentence)) return 'question';
  if (DECISION.test(sentence)) return 'decision';
  if (ACTION.test(sentence)) return 'action';
  return null;
}

// Summary for /ai quick actions: key sentences plus decisions, action items and open questions found by the rules
// above. An instruction asking for something brief keeps two key points; one asking for action items only drops them.
function summarize(transcript, instruction) {
  const all = sentences(transcript);
  const brief = /\b(brief|concise|short)\b/i.test(instruction);
  const actionsOnly = sentences(instruction)
    .some((sentence) => /\b(action items|decisions) only\b/i.test(sentence) && !/\bkey points\b/i.test(sentence));
  const keyPoints = actionsOnly ? [] : all.filter((sentence) => classify(sentence) === null).slice(0, brief ? 2 : 4);
  const sections = [
    ['Key points', keyPoints],
    ['Decisions', all.filter((sentence) => classify(sentence) === 'decision')],
    ['Action items', all.filter((sentence) => classify(sentence) === 'action')],
    ['Open questions', actionsOnly ? [] : all.filter((sentence) => classify(sentence) === 'question')],
  ];
  if (all.length === 0) throw new Error('transcript has no words to summarise');
  const text = sections
    .filter(([, items]) => items.length > 0)
    .map(([heading, items]) => `${heading}:\n${items.map((item) => `- ${item}`).join('\n')}`)
    .join('\n\n');
  return text || 'No action items or decisions were found in the transcript.';
}

// Result of a meeting-assistant request, shaped for MeetingIntelligenceContract.parse. The newest sentence of the
// current range that is a question, decision or action and was not raised before becomes the intervention.
function meetingIntelligence(payloadText, isAutomatic) {
  let payload;
  try { payload = JSON.parse(payloadText); } catch { payload = null; }
  if (typeof payload?.currentTranscriptRange !== 'string') {
    throw new Error('transcript must be a JSON object with a currentTranscriptRange');
  }
  const previous = Array.isArray(payload.previousInterventionsToAvoidRepeating)
    ? payload.previousInterventionsToAvoidRepeating.filter((item) => typeof item === 'string') : [];
  const range = sentences(payload.currentTranscriptRange);
  const raised = (takeaway) => previous.some((item) => item.includes(takeaway));
  for (const sentence of [...range].reverse()) {
    const kind = classify(sentence);
    if (!kind) continue;
    const intervention = buildIntervention(kind, sentence);
    if (!raised(intervention.takeaway)) return JSON.stringify({ outcome: 'intervention', intervention });
  }
  if (isAutomatic || range.length === 0) return JSON.stringify({ outcome: 'no-insight' });
  // A manual review may not stay silent: an honest low-priority checkpoint on the newest point not raised yet.
  const checkpoints = range.map((sentence) => buildIntervention('context', sentence));
  const intervention = checkpoints.reverse().find((item) => !raised(item.takeaway)) ?? checkpoints[0];
  return JSON.stringify({ outcome: 'intervention', intervention });
}

function buildIntervention(kind, sentence) {
  const quote = truncate(sentence, 500);
  const common = { freshness: 'transcript', verificationState: 'verified', transcriptEvidence: [{ quote }] };
  switch (kind) {
    case 'question':
      return {
        kind, takeaway: truncate(`Open question: ${sentence}`, 180),
        suggestedMove: 'Answer it now or name who will follow up.',
        whyNow: 'The question was raised in the newest part of the discussion.',
        lane: 'now', priority: 'high', confidence: 'medium', expiresInSeconds: 120, ...common,
      };
    case 'decision':
      return {
        kind, takeaway: truncate(`Decision: ${sentence}`, 180),
        whyNow: 'A decision was stated; record it while the discussion is fresh.',
        lane: 'ledger', priority: 'medium', confidence: 'medium', ...common, action: { state: 'confirmed' },
      };
    case 'action': {
      const action = { state: 'proposed' };
      const owner = sentence.match(/\b([A-Z][\p{L}'-]+)\s+(?:will|needs? to)\b/u);
      if (owner && !['We', 'You', 'They', 'It', 'This', 'That'].includes(owner[1])) action.owner = owner[1];
      const deadline = sentence.match(/\b(?:by|before|on|until)\s+((?:next\s+)?(?:monday|tuesday|wednesday|thursday|friday|saturday|sunday|week|month)|tomorrow|today|tonight|end of (?:the )?(?:day|week|month))\b/i);
      if (deadline) action.deadline = deadline[1];
      return {
        kind, takeaway: truncate(`Action item: ${sentence}`, 180),
        suggestedMove: action.owner ? `Confirm ${action.owner} owns this${action.deadline ? ` by ${action.deadline}` : ''}.`
          : 'Ask who owns this and by when.',
        whyNow: 'A commitment was just made; confirm the owner and deadline before the topic moves on.',
        lane: 'now', priority: 'medium', confidence: 'medium', expiresInSeconds: 300, ...common, action,
      };
    }
    default:
      return {
        kind: 'context', takeaway: truncate(`Checkpoint: ${sentence}`, 180),
        whyNow: 'A review was requested; nothing in the newest range needs an immediate response.',
        lane: 'later', priority: 'low', confidence: 'low', ...common,
      };
  }
}

// ---- notes ----
// Extractive summary: the first sentence of each of the first three entries that have one.
function summarizeNote(note) {
  const firstSentences = note.entries.map((entry) => sentences(entry.cleanText ?? entry.rawText)[0]).filter(Boolean);
  const ready = firstSentences.length > 0;
  Object.assign(note, {
    summary: ready ? truncate(firstSentences.slice(0, 3).join(' '), 1000) : '',
    summaryStatus: ready ? 'READY' : 'FAILED',
    summaryError: ready ? '' : 'The note has no entries to summarize.',
    updatedAt: now(),
  });
}

// Entries are stored in their JSON shape: {id, source, rawText, createdAt, cleanText?, audioDuration?, sourceTranscriptionId?}.
function noteJson(note) {
  const lastEntryAt = note.entries.reduce((last, entry) => (entry.createdAt > last ? entry.createdAt : last), note.createdAt);
  const { userId, archived, ...json } = note;
  return { ...json, lastEntryAt, _count: { entries: note.entries.length } };
}

function createNote(userId, title) {
  const note = { id: crypto.randomUUID(), userId, title, summary: '', summaryStatus: 'PENDING', summaryError: '',
    isPinned: false, archived: false, createdAt: now(), updatedAt: now(), entries: [] };
  notes.set(note.id, note);
  return note;
}

function requireTitle(value) {
  if (!isText(value)) fail(400, 'title should not be empty');
  if (value.trim().length > 200) fail(400, 'title must not exceed 200 characters');
  return value.trim();
}

function checkRequestIdAndDuration(body) {
  if (body.clientRequestId !== undefined && !UUID_PATTERN.test(String(body.clientRequestId))) fail(400, 'clientRequestId must be a uuid');
  if (body.audioDuration !== undefined && !(Number.isInteger(body.audioDuration) && body.audioDuration >= 0)) {
    fail(400, 'audioDuration must be a non-negative integer');
  }
}

// Validates an entry body ({clientRequestId, source, text, cleanText?, audioDuration?, sourceTranscriptionId?}).
function entryFromBody(body) {
  checkRequestIdAndDuration(body);
  if (!ENTRY_SOURCES.includes(body.source)) fail(400, `source must be one of ${ENTRY_SOURCES.join(', ')}`);
  if (!isText(body.text)) fail(400, 'text should not be empty');
  if (body.text.length > 100000) fail(400, 'text must not exceed 100000 characters');
  const entry = { id: crypto.randomUUID(), source: body.source, rawText: body.text.trim(), createdAt: now() };
  if (isText(body.cleanText)) entry.cleanText = body.cleanText.trim();
  if (body.audioDuration !== undefined) entry.audioDuration = body.audioDuration;
  if (isText(body.sourceTranscriptionId)) entry.sourceTranscriptionId = body.sourceTranscriptionId.trim();
  return entry;
}

function addEntry(userId, note, entry, clientRequestId) {
  note.entries.push(entry);
  if (clientRequestId) noteRequests.set(`${userId} ${clientRequestId}`, note.id);
  summarizeNote(note);
  return note;
}

// An earlier request with the same clientRequestId returns the note it wrote to instead of writing again.
const noteForRequest = (userId, clientRequestId) =>
  (clientRequestId ? notes.get(noteRequests.get(`${userId} ${clientRequestId}`)) : undefined);

function userNote(userId, id) {
  const note = notes.get(id);
  if (!note || note.userId !== userId || note.archived) fail(404, 'Note not found');
  return note;
}

const changeNote = (userId, id, changes) => Object.assign(userNote(userId, id), changes, { updatedAt: now() });

function exportText(note) {
  const lines = [note.title, '', 'Summary:', note.summary || '(no summary yet)', '', 'Entries:'];
  for (const entry of note.entries) {
    const duration = entry.audioDuration ? ` (${entry.audioDuration} s)` : '';
    lines.push('', `[${entry.createdAt}] ${entry.source}${duration}`, entry.cleanText ?? entry.rawText);
  }
  return `${lines.join('\n')}\n`;
}

// ---- transcriptions ----
const isQuickNoteRecord = (record) => record.tags.includes('android_quick_note') || record.audioUrl === 'android://android_quick_note';

function transcriptionJson(record, includeContent = true) {
  const json = {
    id: record.id, title: record.title, description: record.description, audioUrl: record.audioUrl,
    audioDuration: record.audioDuration, language: record.language, aiProvider: record.aiProvider,
    previewText: truncate((record.rawTranscript || record.formattedTranscript).split('\n').find((line) => line.trim()) ?? '', 240),
    tags: record.tags, createdAt: record.createdAt, updatedAt: record.updatedAt,
  };
  if (includeContent) Object.assign(json, { rawTranscript: record.rawTranscript, formattedTranscript: record.formattedTranscript });
  if (record.tags.includes('android_meeting') || record.audioUrl === 'android://android_meeting') json.recordKind = 'meeting';
  else if (isQuickNoteRecord(record)) json.recordKind = 'quick_note';
  if (record.meetingTitle) json.meetingTitle = record.meetingTitle;
  if (record.meetingPlatform) json.meetingPlatform = record.meetingPlatform;
  return json;
}

function optionalString(body, field, maximum) {
  if (body[field] === undefined) return undefined;
  if (typeof body[field] !== 'string') fail(400, `${field} must be a string`);
  if (body[field].length > maximum) fail(400, `${field} must not exceed ${maximum} characters`);
  return body[field];
}

function requireTags(value) {
  if (!Array.isArray(value) || value.some((tag) => typeof tag !== 'string')) fail(400, 'tags must be an array of strings');
  return [...new Set(value.map((tag) => tag.trim()).filter(Boolean))];
}

const TRANSCRIPTION_TEXT_LIMITS = {
  title: 500, description: 32000, audioUrl: 2048, audioFileName: 500, rawTranscript: 1000000,
  formattedTranscript: 1000000, language: 32, aiProvider: 64, meetingTitle: 500, meetingPlatform: 64,
};

function upsertTranscription(userId, body) {
  const { clientRequestId } = body;
  checkRequestIdAndDuration(body);
  const fields = { tags: body.tags === undefined ? [] : requireTags(body.tags), audioDuration: body.audioDuration ?? 0 };
  for (const [field, maximum] of Object.entries(TRANSCRIPTION_TEXT_LIMITS)) fields[field] = optionalString(body, field, maximum) ?? '';
  fields.title = fields.title.trim() || 'Untitled';
  if (!fields.rawTranscript.trim() && !fields.formattedTranscript.trim()) fail(400, 'rawTranscript should not be empty');
  const existing = clientRequestId === undefined ? undefined
    : [...transcriptions.values()].find((record) => record.userId === userId && record.clientRequestId === clientRequestId);
  if (existing) return [200, Object.assign(existing, fields, { updatedAt: now() })];
  const record = { id: crypto.randomUUID(), userId, clientRequestId, seq: ++sequence, createdAt: now(), updatedAt: now(), ...fields };
  transcriptions.set(record.id, record);
  return [201, record];
}

function listTranscriptions(userId, query) {
  const limit = query.has('limit') ? Number(query.get('limit')) : 20;
  if (!Number.isInteger(limit) || limit < 1 || limit > 100) fail(400, 'limit must be an integer from 1 to 100');
  const search = (query.get('search') ?? '').trim().toLowerCase();
  const source = (query.get('source') ?? '').trim();
  let items = [...transcriptions.values()]
    .filter((record) => record.userId === userId)
    .filter((record) => !source || record.tags.includes(source) || record.audioUrl.startsWith(`${source}://`))
    .filter((record) => !search || [record.title, record.description, record.rawTranscript, record.formattedTranscript]
      .some((field) => field.toLowerCase().includes(search)))
    .sort((a, b) => (b.createdAt.localeCompare(a.createdAt) || b.seq - a.seq));
  const cursor = query.get('cursor');
  if (cursor) {
    const index = items.findIndex((record) => record.id === cursor);
    if (index < 0) fail(400, 'cursor is invalid');
    items = items.slice(index + 1);
  }
  return items.slice(0, limit).map((record) => transcriptionJson(record, query.get('includeContent') === 'true'));
}

function mobileUpdate(userId, id, body) {
  const record = transcriptions.get(id);
  if (!record || record.userId !== userId) fail(404, 'Transcription not found');
  const changes = {};
  if (body.title !== undefined) changes.title = requireTitle(body.title);
  if (body.tags !== undefined) changes.tags = requireTags(body.tags);
  for (const field of ['description', 'rawTranscript', 'formattedTranscript']) {
    const value = optionalString(body, field, field === 'description' ? 32000 : 1000000);
    if (value !== undefined) changes[field] = value;
  }
  if (Object.keys(changes).length === 0) fail(400, 'Nothing to update');
  return Object.assign(record, changes, { updatedAt: now() });
}

function importLegacy(userId) {
  let imported = 0;
  const legacy = [...transcriptions.values()]
    .filter((record) => record.userId === userId && isQuickNoteRecord(record) && !record.importedNoteId)
    .sort((a, b) => a.seq - b.seq);
  for (const record of legacy) {
    const text = (record.rawTranscript || record.formattedTranscript).trim();
    const note = createNote(userId, record.title);
    const entry = { id: crypto.randomUUID(), source: 'IMPORT', rawText: text, createdAt: record.createdAt, sourceTranscriptionId: record.id };
    if (record.audioDuration > 0) entry.audioDuration = record.audioDuration;
    addEntry(userId, note, entry);
    record.importedNoteId = note.id;
    imported += 1;
  }
  return { imported };
}

function deleteUser(userId) {
  users.delete(userId);
  for (const store of [accessTokens, refreshTokens, notes, transcriptions]) {
    for (const [key, value] of store) if (value.userId === userId) store.delete(key);
  }
  for (const key of noteRequests.keys()) if (key.startsWith(`${userId} `)) noteRequests.delete(key);
}

// ---- REST ----
async function readBody(req) {
  const chunks = [];
  for await (const chunk of req) chunks.push(chunk);
  const text = Buffer.concat(chunks).toString('utf8');
  if (!text.trim()) return {};
  let body;
  try { body = JSON.parse(text); } catch { fail(400, 'Malformed JSON body'); }
  if (!body || typeof body !== 'object' || Array.isArray(body)) fail(400, 'The body must be a JSON object');
  return body;
}

function authenticate(req) {
  const match = /^Bearer (\S+)$/.exec(req.headers.authorization ?? '');
  const userId = match && userIdForAccessToken(match[1]);
  if (!userId) fail(401, 'Unauthorized: missing, invalid or expired access token');
  return userId;
}

async function route(req, url) {
  const { method } = req;
  let segments;
  try { segments = url.pathname.split('/').filter(Boolean).map(decodeURIComponent); } catch { fail(400, 'Malformed path'); }
  const path = `/${segments.join('/')}`;

  if (method === 'GET' && path === '/auth/v2/google') {
    const state = /^v2\.mobile\.([A-Za-z0-9_-]{32,128})\.([A-Za-z0-9_-]{43})$/.exec(url.searchParams.get('state') ?? '');
    if (!state) fail(400, 'state must be v2.mobile.<state>.<PKCE challenge>');
    const code = randomToken();
    oauthCodes.set(code, { challenge: state[2], expiresAt: Date.now() + OAUTH_CODE_TTL_MS });
    return { status: 302, location: `solvozo://auth/callback?code=${code}&state=${state[1]}` };
  }
  if (method === 'POST' && path.startsWith('/auth/')) {
    const body = await readBody(req);
    switch (path) {
      case '/auth/register': {
        const email = requireEmail(body);
        if (typeof body.password !== 'string' || body.password.length < 8) fail(400, 'password must be at least 8 characters');
        if (findUserByEmail(email)) fail(409, 'An account with this email already exists');
        return { status: 201, json: authResponse(createUser(email, body.password)) };
      }
      case '/auth/login': {
        const user = isText(body.email) ? findUserByEmail(body.email.trim()) : undefined;
        if (!user || typeof body.password !== 'string' || hashPassword(body.password, user.salt) !== user.hash) {
          fail(401, 'Invalid email or password');
        }
        return { json: authResponse(user) };
      }
      case '/auth/refresh': {
        const record = typeof body.refreshToken === 'string' ? refreshTokens.get(body.refreshToken) : undefined;
        if (!record || !users.has(record.userId)) fail(401, 'Invalid refresh token');
        refreshTokens.delete(body.refreshToken);
        return { json: issueTokens(record.userId, record.sessionId) };
      }
      case '/auth/logout': {
        const record = typeof body.refreshToken === 'string' ? refreshTokens.get(body.refreshToken) : undefined;
        if (record) revokeSession(record.sessionId);
        return { json: {} };
      }
      case '/auth/forgot-password': {
        const email = requireEmail(body);
        return { json: { message: `If an account exists for ${email}, a password reset link has been sent.` } };
      }
      case '/auth/v2/mobile/exchange': {
        const grant = typeof body.code === 'string' ? oauthCodes.get(body.code) : undefined;
        if (grant) oauthCodes.delete(body.code);
        if (!grant || grant.expiresAt <= Date.now()) fail(400, 'The authorization code is invalid or expired');
        const challenge = crypto.createHash('sha256').update(String(body.codeVerifier ?? ''), 'ascii').digest('base64url');
        if (challenge !== grant.challenge) fail(400, 'The code verifier does not match the challenge');
        const user = findUserByEmail(GOOGLE_STAND_IN_EMAIL) ?? createUser(GOOGLE_STAND_IN_EMAIL, randomToken());
        return { json: authResponse(user) };
      }
      default:
        fail(404, 'Not found');
    }
  }

  const userId = authenticate(req);
  const [resource, id, action, extra] = segments;
  if (extra !== undefined) fail(404, 'Not found');

  if (path === '/users/me' && method === 'DELETE') {
    if ((await readBody(req)).confirmation !== 'DELETE') fail(400, 'Type DELETE to confirm account deletion');
    deleteUser(userId);
    return { json: { message: 'Your account and its data have been deleted.' } };
  }
  if (path === '/styles' && method === 'GET') return { json: styles.map((style) => ({ ...style, isHidden: false })) };

  if (resource === 'transcriptions') {
    if (id === undefined && method === 'GET') return { json: listTranscriptions(userId, url.searchParams) };
    if (id === undefined && method === 'POST') {
      const [status, record] = upsertTranscription(userId, await readBody(req));
      return { status, json: transcriptionJson(record) };
    }
    if (action === 'mobile-update' && method === 'POST') {
      return { json: transcriptionJson(mobileUpdate(userId, id, await readBody(req))) };
    }
  }

  if (resource === 'notes') {
    if (id === undefined) {
      if (method === 'GET') {
        const list = [...notes.values()]
          .filter((note) => note.userId === userId && !note.archived)
          .map(noteJson)
          .sort((a, b) => (b.isPinned - a.isPinned) || b.lastEntryAt.localeCompare(a.lastEntryAt));
        return { json: list };
      }
      if (method === 'POST') return { status: 201, json: noteJson(createNote(userId, requireTitle((await readBody(req)).title))) };
    }
    if (id === 'import-legacy' && action === undefined && method === 'POST') return { json: importLegacy(userId) };
    if (((id === 'capture' && action === undefined) || action === 'entries') && method === 'POST') {
      const body = await readBody(req);
      const entry = entryFromBody(body);
      const earlier = noteForRequest(userId, body.clientRequestId);
      if (earlier) return { json: noteJson(earlier) };
      const note = action === 'entries' ? userNote(userId, id) : createNote(userId, requireTitle(body.title));
      return { status: 201, json: noteJson(addEntry(userId, note, entry, body.clientRequestId)) };
    }
    if (action === undefined && method === 'GET') return { json: noteJson(userNote(userId, id)) };
    if (action === undefined && method === 'PATCH') {
      return { json: noteJson(changeNote(userId, id, { title: requireTitle((await readBody(req)).title) })) };
    }
    if (action === undefined && method === 'DELETE') {
      changeNote(userId, id, { archived: true });
      return { json: {} };
    }
    if (action === 'pin' && method === 'POST') {
      const { isPinned } = await readBody(req);
      if (typeof isPinned !== 'boolean') fail(400, 'isPinned must be a boolean');
      return { json: noteJson(changeNote(userId, id, { isPinned })) };
    }
    if (action === 'regenerate-summary' && method === 'POST') {
      const note = userNote(userId, id);
      summarizeNote(note);
      return { json: noteJson(note) };
    }
    if (action === 'export' && method === 'GET') return { text: exportText(userNote(userId, id)) };
  }
  fail(404, 'Not found');
}

const server = http.createServer(async (req, res) => {
  try {
    const result = await route(req, new URL(req.url, 'http://127.0.0.1'));
    if (result.location) {
      res.writeHead(result.status, { Location: result.location }).end();
    } else if (result.text !== undefined) {
      res.writeHead(200, { 'Content-Type': 'text/plain; charset=utf-8' }).end(result.text);
    } else {
      res.writeHead(result.status ?? 200, { 'Content-Type': 'application/json; charset=utf-8' }).end(JSON.stringify(result.json));
    }
  } catch (error) {
    const status = error instanceof HttpError ? error.status : 500;
    if (status === 500) console.error(error);
    res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' })
      .end(JSON.stringify({ message: status === 500 ? 'Internal server error' : error.message }));
  }
});

// ---- Socket.IO ----
const io = new Server(server);

function requireAccessToken(socket, next) {
  const userId = userIdForAccessToken(socket.handshake.auth?.token);
  if (!userId) return next(new Error('unauthorized: invalid or expired access token'));
  socket.data.userId = userId;
  socket.data.sessionId = accessTokens.get(socket.handshake.auth.token).sessionId;
  return next();
}

const ai = io.of('/ai');
ai.use(requireAccessToken);
ai.on('connection', (socket) => {
  socket.on('transform:start', (payload) => {
    const requestId = typeof payload?.requestId === 'string' ? payload.requestId : '';
    try {
      if (!requestId) throw new Error('requestId is required');
      if (!isText(payload.transcript)) throw new Error('transcript is required');
      const kind = payload.operationKind;
      const result = kind === 'meeting-assistant-auto' || kind === 'meeting-assistant-manual'
        ? meetingIntelligence(payload.transcript, kind === 'meeting-assistant-auto')
        : summarize(payload.transcript, String(payload.quickActionInstruction ?? payload.contextText ?? ''));
      for (let start = 0; start < result.length; start += 64) {
        socket.emit('transform:chunk', { requestId, chunk: result.slice(start, start + 64) });
      }
      socket.emit('transform:complete', { requestId, result });
    } catch (error) {
      socket.emit('transform:error', { requestId, message: error.message });
    }
  });
});

// Speech stand-in: 20 ms frames whose RMS reaches VOICE_RMS count as voiced; a segment ends after HANGOVER_MS of
// silence and is reported when it holds at least MIN_VOICED_MS of voice. AUTO_STOP_SILENCE_MS of silence since the last
// voiced frame (or the start) ends the session; once SESSION_WARNING_MS of audio has come, the session is warned once.
// An account runs one live session at a time: a flux:start while another of its sockets is live is refused.
const FRAME_MS = 20;
const AUTO_STOP_SILENCE_MS = Number(process.env.FLUX_AUTO_STOP_SILENCE_MS ?? 30000);
const SESSION_WARNING_MS = Number(process.env.FLUX_SESSION_WARNING_SECONDS ?? 3300) * 1000;
const VOICE_RMS = 500;
const HANGOVER_MS = 400;
const MIN_VOICED_MS = 100;

function segmentText(flux) {
  return `segment ${flux.segments + 1}: ${((flux.voicedFrames * FRAME_MS) / 1000).toFixed(1)} s voiced`;
}

function endSegment(socket, flux) {
  if (flux.voicedFrames * FRAME_MS >= MIN_VOICED_MS) {
    socket.emit('flux:transcript', { transcript: segmentText(flux), isFinal: true });
    flux.segments += 1;
  }
  Object.assign(flux, { inSegment: false, voicedFrames: 0, silentFrames: 0, lastInterim: '' });
}

function processAudio(socket, flux, chunk) {
  const buffer = Buffer.concat([flux.pending, chunk]);
  const frameBytes = flux.frameSamples * 2;
  let offset = 0;
  for (; offset + frameBytes <= buffer.length; offset += frameBytes) {
    let sum = 0;
    for (let i = offset; i < offset + frameBytes; i += 2) sum += buffer.readInt16LE(i) ** 2;
    const voiced = Math.sqrt(sum / flux.frameSamples) >= VOICE_RMS;
    flux.receivedMs += FRAME_MS;
    flux.quietMs = voiced ? 0 : flux.quietMs + FRAME_MS;
    if (flux.receivedMs >= SESSION_WARNING_MS && flux.receivedMs - FRAME_MS < SESSION_WARNING_MS) {
      socket.emit('flux:session_warning', { message: `Session has run ${SESSION_WARNING_MS / 1000} s and nears its limit` });
    }
    if (voiced) {
      Object.assign(flux, { inSegment: true, voicedFrames: flux.voicedFrames + 1, silentFrames: 0 });
    } else if (flux.inSegment) {
      flux.silentFrames += 1;
      if (flux.silentFrames * FRAME_MS >= HANGOVER_MS) endSegment(socket, flux);
    }
    if (flux.quietMs >= AUTO_STOP_SILENCE_MS) {
      if (flux.inSegment) endSegment(socket, flux);
      socket.emit('flux:auto_stopped', { message: `Stopped after ${Math.round(flux.quietMs / 1000)} s of silence` });
      return true;
    }
  }
  flux.pending = buffer.subarray(offset);
  const interim = flux.inSegment && flux.voicedFrames * FRAME_MS >= MIN_VOICED_MS ? segmentText(flux) : '';
  if (interim && interim !== flux.lastInterim) {
    socket.emit('flux:transcript', { transcript: interim, isFinal: false });
    flux.lastInterim = interim;
  }
  return false;
}

const fluxSpeech = io.of('/flux-speech');
fluxSpeech.use(requireAccessToken);
fluxSpeech.on('connection', (socket) => {
  // socket.data.flux is this socket's live session, null when none runs.
  let autoStopped = false; // audio still on its way after flux:auto_stopped is dropped
  socket.on('flux:start', (options) => {
    const sampleRate = options?.sampleRate ?? 16000;
    if (!Number.isInteger(sampleRate) || sampleRate < 8000 || sampleRate > 48000) {
      return socket.emit('flux:error', { message: 'sampleRate must be an integer from 8000 to 48000' });
    }
    const elsewhere = [...fluxSpeech.sockets.values()].some((other) => other !== socket && other.data.userId === socket.data.userId && other.data.flux);
    if (elsewhere) return socket.emit('flux:error', { message: 'Another live transcription session is running for this account' });
    autoStopped = false;
    socket.data.flux = { frameSamples: Math.round((sampleRate * FRAME_MS) / 1000), pending: Buffer.alloc(0), inSegment: false,
      voicedFrames: 0, silentFrames: 0, segments: 0, lastInterim: '', receivedMs: 0, quietMs: 0 };
    return socket.emit('flux:started', { provider: 'energy-stand-in' });
  });
  socket.on('flux:audio', (data) => {
    const { flux } = socket.data;
    if (!flux && autoStopped) return undefined;
    if (!flux) return socket.emit('flux:error', { message: 'flux:start must come before flux:audio' });
    if (!(data instanceof ArrayBuffer) && !ArrayBuffer.isView(data)) {
      return socket.emit('flux:error', { message: 'flux:audio expects binary PCM s16le mono' });
    }
    const bytes = ArrayBuffer.isView(data) ? Buffer.from(data.buffer, data.byteOffset, data.byteLength) : Buffer.from(data);
    if (processAudio(socket, flux, bytes)) {
      socket.data.flux = null;
      autoStopped = true;
    }
  });
  socket.on('flux:stop', () => {
    const { flux } = socket.data;
    if (flux?.inSegment) endSegment(socket, flux);
    socket.data.flux = null;
    socket.emit('flux:stopped');
  });
});

server.listen(PORT, '127.0.0.1', () => {
  console.log(`SolvoZo backend stand-in listening on http://127.0.0.1:${server.address().port}`);
});
