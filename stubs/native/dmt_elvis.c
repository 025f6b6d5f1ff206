/*
 * Stand-in for the native recognizer (libdmt_elvis): a plain C engine behind the JNI functions
 * NativeElvisImpl declares. It keeps handles to engine states (grammar classes, members,
 * constraints and transitions, pronunciations), saves and loads them through
 * FileManager.getFileJni, and analyses 16-bit PCM audio in 10 ms frames: frames louder than a
 * threshold are speech, speech bursts separated by short silences count as words, and a long
 * silence ends an utterance. An utterance is matched against the phrases of the active
 * constraints (or the wakeup phrases) by its number of words; the n-best entries are handed back
 * as NbestEntryJni objects.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <unistd.h>

#define MIN_BURST 5          /* frames of speech before a burst counts as a word */
#define WORD_GAP 5           /* frames of silence that end a word */
#define RECO_END 60          /* frames of silence that end a command utterance */
#define WUW_END 30           /* frames of silence that end a wakeup phrase */
#define MAX_PATH_WORDS 8
#define MAX_CANDS 256
#define MAX_NBEST 10
#define DEFAULT_THRESHOLD 800.0

enum { MODE_IDLE, MODE_RECO, MODE_ENDPOINT, MODE_WAKEUP, MODE_ADAPT };
enum { WS_LISTEN, WS_CMD_WAIT, WS_CMD };
enum { EV_NONE, EV_START, EV_END };

static int verbose = 0;

typedef struct { char *text; char *pron; int part; int words; } Member;
typedef struct { char *id; int type; Member *m; int n, cap; } WClass;
typedef struct { char *from, *to; int type; } Trans;
typedef struct { char *name; int type; int exclusive; Trans *t; int n, cap; } Constr;
typedef struct { char *text; char *pron; } Pron;
typedef struct { int con; int n; int cls[MAX_PATH_WORDS]; int mem[MAX_PATH_WORDS]; int words; int score; int order; } Cand;

typedef struct {
    /* segmenter over 10 ms frames */
    int frame_len, frame_pos;
    double frame_sum;
    long pos;                /* samples analysed */
    long fed;                /* samples handed in */
    double last_rms;
    int burst_len, in_burst, silence_run, seg_active, bursts, seg_end_frames;
    long seg_start, seg_end;
    double speech_energy;
    int speech_frames;
    short *pend; int npend;
} Seg;

typedef struct {
    jobject fm;
    char lang[32];
    int rate;
    WClass *cls; int ncls, ccls;
    Constr *con; int ncon, ccon;
    Pron *pron; int npron, cpron;
    double threshold;
    int mode;
    Seg seg;
    /* recognition */
    char **active; int nactive;
    Cand res[MAX_NBEST]; int nres; int done;
    /* endpointing */
    int one_utt;
    /* wakeup */
    char **wphr; int nwphr;
    int wstate, command, penalty, adapt_wakeups, wakeups;
    long start_bailout, end_silence, min_cmd;
    long wuw_start, wuw_end, cmd_start, cmd_end;
    int wuw_idx, wuw_score, have_wuw;
    /* adaptation */
    char *adapt_phrase; int sessions; double adapt_energy; int adapt_frames; int adapt_bursts;
    /* logging */
    int log_status; char *log_id; int log_nbest;
    short *audio; long naudio, caudio;
    char *misc_user; char *misc_session;
    /* blob */
    char **blob; int nblob;
    char cpu[32];
} Engine;

/* ---------- small helpers ---------- */

static char *dupstr(const char *s) {
    if (s == NULL) return NULL;
    size_t n = strlen(s);
    char *d = malloc(n + 1);
    memcpy(d, s, n + 1);
    return d;
}

static char *jstr(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *d = dupstr(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

static void appendf(char **buf, const char *fmt, const char *a, const char *b) {
    size_t old = *buf ? strlen(*buf) : 0;
    size_t add = strlen(fmt) + (a ? strlen(a) : 0) + (b ? strlen(b) : 0) + 32;
    char *n = realloc(*buf, old + add);
    if (old == 0) n[0] = 0;
    snprintf(n + old, add, fmt, a ? a : "", b ? b : "");
    *buf = n;
}

static int count_words(const char *text) {
    int n = 0, in = 0;
    for (const char *p = text; *p; p++) {
        if (isspace((unsigned char) *p)) in = 0;
        else if (!in) { in = 1; n++; }
    }
    return n;
}

static int is_vowel(char c) {
    c = (char) tolower((unsigned char) c);
    return c == 'a' || c == 'e' || c == 'i' || c == 'o' || c == 'u' || c == 'y';
}

/* vowel groups per word, at least one per word; -1 if the text cannot be spelled */
static int syllables(const char *text) {
    int total = 0, word = 0, prev = 0, inword = 0;
    for (const char *p = text; *p; p++) {
        unsigned char c = (unsigned char) *p;
        if (isspace(c)) {
            if (inword) total += word > 0 ? word : 1;
            inword = 0; word = 0; prev = 0;
        } else if (isalpha(c) || c == '\'' || c == '-') {
            inword = 1;
            int v = is_vowel((char) c);
            if (v && !prev) word++;
            prev = v;
        } else {
            return -1;
        }
    }
    if (inword) total += word > 0 ? word : 1;
    return total;
}

static void log_v(const char *what, const char *arg) {
    if (verbose) fprintf(stderr, "dmt_elvis: %s %s\n", what, arg ? arg : "");
}

static Engine *E(jlong h) { return (Engine *) (intptr_t) h; }

/* ---------- grammar ---------- */

static int find_class(Engine *e, const char *id) {
    for (int i = 0; i < e->ncls; i++) if (strcmp(e->cls[i].id, id) == 0) return i;
    return -1;
}

static int find_con(Engine *e, const char *name) {
    for (int i = 0; i < e->ncon; i++) if (strcmp(e->con[i].name, name) == 0) return i;
    return -1;
}

static const char *find_pron(Engine *e, const char *text) {
    for (int i = 0; i < e->npron; i++) if (strcmp(e->pron[i].text, text) == 0) return e->pron[i].pron;
    return NULL;
}

static void free_class(WClass *c) {
    for (int j = 0; j < c->n; j++) { free(c->m[j].text); free(c->m[j].pron); }
    free(c->m); free(c->id);
}

static void free_con(Constr *c) {
    for (int j = 0; j < c->n; j++) { free(c->t[j].from); free(c->t[j].to); }
    free(c->t); free(c->name);
}

static void clear_grammar(Engine *e) {
    for (int i = 0; i < e->ncls; i++) free_class(&e->cls[i]);
    for (int i = 0; i < e->ncon; i++) free_con(&e->con[i]);
    e->ncls = 0; e->ncon = 0; e->nres = -1;
}

static int add_class(Engine *e, const char *id, int type, int fresh) {
    int i = find_class(e, id);
    if (i >= 0) {
        e->cls[i].type = type;
        if (fresh) {
            for (int j = 0; j < e->cls[i].n; j++) { free(e->cls[i].m[j].text); free(e->cls[i].m[j].pron); }
            e->cls[i].n = 0;
        }
        return 0;
    }
    if (e->ncls == e->ccls) { e->ccls = e->ccls ? e->ccls * 2 : 8; e->cls = realloc(e->cls, e->ccls * sizeof(WClass)); }
    WClass *c = &e->cls[e->ncls++];
    memset(c, 0, sizeof(*c));
    c->id = dupstr(id); c->type = type;
    return 0;
}

/* 0 added/removed, 2 unknown class, 6 no pronunciation */
static int add_member(Engine *e, const char *cls, const char *text, const char *pron, int part, int valid) {
    int i = find_class(e, cls);
    if (i < 0 || text == NULL) return 2;
    WClass *c = &e->cls[i];
    for (int j = 0; j < c->n; j++) {
        if (strcmp(c->m[j].text, text) == 0) {
            if (valid) return 0;
            free(c->m[j].text); free(c->m[j].pron);
            memmove(&c->m[j], &c->m[j + 1], (c->n - j - 1) * sizeof(Member));
            c->n--;
            return 0;
        }
    }
    if (!valid) return 0;
    int generic = strcmp(text, ":GARBAGE:") == 0;
    if (!generic && (pron == NULL || pron[0] == 0) && find_pron(e, text) == NULL && syllables(text) <= 0) return 6;
    if (c->n == c->cap) { c->cap = c->cap ? c->cap * 2 : 8; c->m = realloc(c->m, c->cap * sizeof(Member)); }
    Member *m = &c->m[c->n++];
    m->text = dupstr(text);
    m->pron = (pron && pron[0]) ? dupstr(pron) : NULL;
    m->part = part;
    m->words = generic ? 1 : count_words(text);
    return 0;
}

static int add_con(Engine *e, const char *name, int type, int exclusive) {
    int i = find_con(e, name);
    if (i >= 0) {
        Constr *c = &e->con[i];
        for (int j = 0; j < c->n; j++) { free(c->t[j].from); free(c->t[j].to); }
        c->n = 0; c->type = type; c->exclusive = exclusive;
        return 0;
    }
    if (e->ncon == e->ccon) { e->ccon = e->ccon ? e->ccon * 2 : 8; e->con = realloc(e->con, e->ccon * sizeof(Constr)); }
    Constr *c = &e->con[e->ncon++];
    memset(c, 0, sizeof(*c));
    c->name = dupstr(name); c->type = type; c->exclusive = exclusive;
    return 0;
}

#define START "_CONSTRAINT_CLASS_START"
#define END "_CONSTRAINT_CLASS_END"

/* 0 added, 1 unknown constraint, 2 unknown class */
static int add_trans(Engine *e, const char *con, const char *from, const char *to, int type) {
    int i = find_con(e, con);
    if (i < 0) return 1;
    if ((strcmp(from, START) != 0 && find_class(e, from) < 0) || (strcmp(to, END) != 0 && find_class(e, to) < 0)) return 2;
    Constr *c = &e->con[i];
    if (c->n == c->cap) { c->cap = c->cap ? c->cap * 2 : 8; c->t = realloc(c->t, c->cap * sizeof(Trans)); }
    c->t[c->n].from = dupstr(from); c->t[c->n].to = dupstr(to); c->t[c->n].type = type;
    c->n++;
    return 0;
}

static void set_pron(Engine *e, const char *text, const char *pron) {
    for (int i = 0; i < e->npron; i++) {
        if (strcmp(e->pron[i].text, text) == 0) { free(e->pron[i].pron); e->pron[i].pron = dupstr(pron); return; }
    }
    if (e->npron == e->cpron) { e->cpron = e->cpron ? e->cpron * 2 : 8; e->pron = realloc(e->pron, e->cpron * sizeof(Pron)); }
    e->pron[e->npron].text = dupstr(text); e->pron[e->npron].pron = dupstr(pron);
    e->npron++;
}

/* ---------- candidates ---------- */

typedef struct { Cand *c; int n; int bursts; } CandSet;

static void keep(CandSet *s, Cand *c) {
    if (s->n >= MAX_CANDS) return;
    s->c[s->n++] = *c;
}

static void walk(Engine *e, CandSet *s, int con, const char *node, Cand *cur) {
    Constr *c = &e->con[con];
    for (int t = 0; t < c->n && s->n < MAX_CANDS; t++) {
        if (strcmp(c->t[t].from, node) != 0) continue;
        const char *to = c->t[t].to;
        if (strcmp(to, END) == 0) {
            if (cur->n > 0) keep(s, cur);
            continue;
        }
        if (cur->n >= MAX_PATH_WORDS) continue;
        int k = find_class(e, to);
        if (k < 0) continue;
        for (int m = 0; m < e->cls[k].n && s->n < MAX_CANDS; m++) {
            cur->cls[cur->n] = k; cur->mem[cur->n] = m; cur->words += e->cls[k].m[m].words; cur->n++;
            walk(e, s, con, to, cur);
            cur->n--; cur->words -= e->cls[k].m[m].words;
        }
    }
}

static int cmp_cand(const void *a, const void *b) {
    const Cand *x = a, *y = b;
    return x->score != y->score ? x->score - y->score : x->order - y->order;
}

static void recognize(Engine *e) {
    CandSet s;
    s.c = malloc(MAX_CANDS * sizeof(Cand)); s.n = 0; s.bursts = e->seg.bursts;
    for (int a = 0; a < e->nactive; a++) {
        int con = find_con(e, e->active[a]);
        if (con < 0) continue;
        Cand cur; memset(&cur, 0, sizeof(cur)); cur.con = con;
        walk(e, &s, con, START, &cur);
    }
    /* equal scores keep the grammar's order */
    for (int i = 0; i < s.n; i++) { s.c[i].score = 1000 + 100 * abs(s.bursts - s.c[i].words); s.c[i].order = i; }
    qsort(s.c, s.n, sizeof(Cand), cmp_cand);
    e->nres = s.n < MAX_NBEST ? s.n : MAX_NBEST;
    for (int i = 0; i < e->nres; i++) e->res[i] = s.c[i];
    free(s.c);
    char num[32];
    snprintf(num, sizeof num, "%d", e->seg.bursts);
    appendf(&e->misc_session, "recognition: words=%s%s\n", num, NULL);
    log_v("recognized words:", num);
}

/* ---------- audio ---------- */

static void seg_reset(Engine *e, int end_frames) {
    Seg *s = &e->seg;
    free(s->pend);
    memset(s, 0, sizeof(*s));
    s->frame_len = e->rate / 100 > 0 ? e->rate / 100 : 160;
    s->seg_end_frames = end_frames;
}

/* one 10 ms frame; returns an event */
static int seg_frame(Engine *e, double rms) {
    Seg *s = &e->seg;
    s->last_rms = rms;
    if (rms > e->threshold) {
        s->silence_run = 0;
        s->burst_len++;
        if (s->in_burst || s->burst_len >= MIN_BURST) {
            s->speech_energy += rms; s->speech_frames++;
        }
        if (!s->in_burst && s->burst_len >= MIN_BURST) {
            s->in_burst = 1;
            if (!s->seg_active) {
                s->seg_active = 1; s->bursts = 1;
                s->seg_start = s->pos - (long) s->burst_len * s->frame_len;
                return EV_START;
            }
            s->bursts++;
        }
    } else {
        s->silence_run++;
        if (!s->in_burst) s->burst_len = 0;
        else if (s->silence_run >= WORD_GAP) { s->in_burst = 0; s->burst_len = 0; }
        if (s->seg_active && s->silence_run >= s->seg_end_frames) {
            s->seg_active = 0; s->in_burst = 0; s->burst_len = 0;
            s->seg_end = s->pos - (long) s->silence_run * s->frame_len;
            return EV_END;
        }
    }
    return EV_NONE;
}

/* Feeds samples (after any kept from the last call) until the first event; the rest is kept. */
static int seg_run(Engine *e, const short *in, int n, int (*frame)(Engine *, int)) {
    Seg *s = &e->seg;
    int total = s->npend + n;
    short *buf = malloc((total > 0 ? total : 1) * sizeof(short));
    if (s->npend) memcpy(buf, s->pend, s->npend * sizeof(short));
    if (n) memcpy(buf + s->npend, in, n * sizeof(short));
    free(s->pend); s->pend = NULL; s->npend = 0;
    s->fed += n;
    int ev = EV_NONE, i = 0;
    while (i < total) {
        s->frame_sum += (double) buf[i] * buf[i];
        s->frame_pos++; s->pos++; i++;
        if (s->frame_pos == s->frame_len) {
            double rms = sqrt(s->frame_sum / s->frame_len);
            s->frame_sum = 0; s->frame_pos = 0;
            ev = frame(e, seg_frame(e, rms));
            if (ev != EV_NONE) break;
        }
    }
    if (i < total) {
        s->npend = total - i;
        s->pend = malloc(s->npend * sizeof(short));
        memcpy(s->pend, buf + i, s->npend * sizeof(short));
    }
    free(buf);
    return ev;
}

static void keep_audio(Engine *e, const short *in, int n) {
    if (e->log_status != 2) return;
    if (e->naudio + n > e->caudio) {
        e->caudio = (e->naudio + n) * 2;
        e->audio = realloc(e->audio, e->caudio * sizeof(short));
    }
    memcpy(e->audio + e->naudio, in, n * sizeof(short));
    e->naudio += n;
}

/* ---------- files through FileManager.getFileJni ---------- */

static jobject file_jni(JNIEnv *env, jobject fm, const char *name, int mode) {
    if (fm == NULL || name == NULL) return NULL;
    jclass cls = (*env)->GetObjectClass(env, fm);
    jmethodID mid = (*env)->GetMethodID(env, cls, "getFileJni", "(Ljava/lang/String;I)Lcom/ixnotec/dragon/toolkit/file/FileJni;");
    if (mid == NULL) { (*env)->ExceptionClear(env); return NULL; }
    jstring jname = (*env)->NewStringUTF(env, name);
    jobject fj = (*env)->CallObjectMethod(env, fm, mid, jname, (jint) mode);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); fj = NULL; }
    return fj;
}

static void file_jni_close(JNIEnv *env, jobject fj) {
    jclass cls = (*env)->GetObjectClass(env, fj);
    jmethodID mid = (*env)->GetMethodID(env, cls, "close", "()V");
    (*env)->CallVoidMethod(env, fj, mid);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

/* Reads a whole file (or the asset's slice) into a NUL-terminated buffer; NULL if absent. */
static char *read_file(JNIEnv *env, jobject fm, const char *name, long *size) {
    jobject fj = file_jni(env, fm, name, 0);
    if (fj == NULL) return NULL;
    jclass cls = (*env)->GetObjectClass(env, fj);
    jstring path = (*env)->CallObjectMethod(env, fj, (*env)->GetMethodID(env, cls, "getFileName", "()Ljava/lang/String;"));
    FILE *f = NULL;
    long offset = 0, length = -1;
    if (path != NULL) {
        char *p = jstr(env, path);
        f = fopen(p, "rb");
        free(p);
    } else {
        jobject fd = (*env)->CallObjectMethod(env, fj, (*env)->GetMethodID(env, cls, "getFD", "()Ljava/io/FileDescriptor;"));
        offset = (*env)->CallIntMethod(env, fj, (*env)->GetMethodID(env, cls, "getStartOffset", "()I"));
        length = (*env)->CallIntMethod(env, fj, (*env)->GetMethodID(env, cls, "getLength", "()I"));
        if (fd != NULL) {
            jclass fdc = (*env)->GetObjectClass(env, fd);
            jfieldID fid = (*env)->GetFieldID(env, fdc, "descriptor", "I");
            if (fid == NULL) { (*env)->ExceptionClear(env); fid = (*env)->GetFieldID(env, fdc, "fd", "I"); }
            if (fid == NULL) (*env)->ExceptionClear(env);
            else {
                int d = dup((*env)->GetIntField(env, fd, fid));
                if (d >= 0) f = fdopen(d, "rb");
            }
        }
    }
    char *data = NULL;
    if (f != NULL) {
        if (length < 0) { fseek(f, 0, SEEK_END); length = ftell(f) - offset; }
        fseek(f, offset, SEEK_SET);
        data = malloc(length + 1);
        long got = (long) fread(data, 1, length, f);
        data[got] = 0;
        if (size) *size = got;
        fclose(f);
    }
    file_jni_close(env, fj);
    return data;
}

static FILE *write_file(JNIEnv *env, jobject fm, const char *name) {
    jobject fj = file_jni(env, fm, name, 1);
    if (fj == NULL) return NULL;
    jclass cls = (*env)->GetObjectClass(env, fj);
    jstring path = (*env)->CallObjectMethod(env, fj, (*env)->GetMethodID(env, cls, "getFileName", "()Ljava/lang/String;"));
    FILE *f = NULL;
    if (path != NULL) {
        char *p = jstr(env, path);
        f = fopen(p, "wb");
        free(p);
    }
    file_jni_close(env, fj);
    return f;
}

/* bin file: "ELVISBIN\nlanguage <code>\nrate <hz>\n" */
static int parse_bin(const char *data, char *lang, int *rate) {
    if (data == NULL) return 1;
    if (strncmp(data, "ELVISBIN", 8) != 0) return 2;
    const char *l = strstr(data, "\nlanguage ");
    const char *r = strstr(data, "\nrate ");
    if (l == NULL || r == NULL) return 2;
    if (sscanf(l + 10, "%31s", lang) != 1 || sscanf(r + 6, "%d", rate) != 1 || *rate <= 0) return 2;
    return 0;
}

static void save_state(Engine *e, FILE *f) {
    fprintf(f, "ELVISPSA\t1\nlang\t%s\t%d\nthreshold\t%.1f\n", e->lang, e->rate, e->threshold);
    for (int i = 0; i < e->ncls; i++) {
        fprintf(f, "class\t%s\t%d\n", e->cls[i].id, e->cls[i].type);
        for (int j = 0; j < e->cls[i].n; j++) {
            Member *m = &e->cls[i].m[j];
            fprintf(f, "member\t%s\t%s\t%s\t%d\n", e->cls[i].id, m->text, m->pron ? m->pron : "", m->part);
        }
    }
    for (int i = 0; i < e->ncon; i++) {
        fprintf(f, "con\t%s\t%d\t%d\n", e->con[i].name, e->con[i].type, e->con[i].exclusive);
        for (int j = 0; j < e->con[i].n; j++)
            fprintf(f, "trans\t%s\t%s\t%s\t%d\n", e->con[i].name, e->con[i].t[j].from, e->con[i].t[j].to, e->con[i].t[j].type);
    }
    for (int i = 0; i < e->npron; i++) fprintf(f, "pron\t%s\t%s\n", e->pron[i].text, e->pron[i].pron ? e->pron[i].pron : "");
}

/* splits a line on tabs in place */
static int fields(char *line, char **out, int max) {
    int n = 0;
    out[n++] = line;
    for (char *p = line; *p && n < max; p++) if (*p == '\t') { *p = 0; out[n++] = p + 1; }
    return n;
}

static int load_state(Engine *e, char *data) {
    if (strncmp(data, "ELVISPSA\t1\n", 11) != 0) return 2;
    clear_grammar(e);
    char *save = NULL;
    for (char *line = strtok_r(data, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
        char *f[6];
        int n = fields(line, f, 6);
        if (strcmp(f[0], "lang") == 0 && n == 3) {
            if (strcmp(f[1], e->lang) != 0 || atoi(f[2]) != e->rate) return 3;
        } else if (strcmp(f[0], "threshold") == 0 && n == 2) e->threshold = atof(f[1]);
        else if (strcmp(f[0], "class") == 0 && n == 3) add_class(e, f[1], atoi(f[2]), 0);
        else if (strcmp(f[0], "member") == 0 && n == 5) add_member(e, f[1], f[2], f[3], atoi(f[4]), 1);
        else if (strcmp(f[0], "con") == 0 && n == 4) add_con(e, f[1], atoi(f[2]), atoi(f[3]));
        else if (strcmp(f[0], "trans") == 0 && n == 5) add_trans(e, f[1], f[2], f[3], atoi(f[4]));
        else if (strcmp(f[0], "pron") == 0 && n == 3) set_pron(e, f[1], f[2]);
    }
    return 0;
}

/* ---------- JNI ---------- */

#define FN(name) Java_com_ixnotec_dragon_toolkit_elvis_NativeElvisImpl_##name

JNIEXPORT jint JNICALL FN(elvisGetParamsFromBinFile)(JNIEnv *env, jclass clazz, jobject fm, jstring binFile, jobject params) {
    char *name = jstr(env, binFile);
    char *data = read_file(env, fm, name, NULL);
    free(name);
    char lang[32]; int rate = 0;
    int rc = parse_bin(data, lang, &rate);
    free(data);
    if (rc != 0 || params == NULL) return rc ? rc : 1;
    jclass pc = (*env)->GetObjectClass(env, params);
    (*env)->SetObjectField(env, params, (*env)->GetFieldID(env, pc, "_languageCode", "Ljava/lang/String;"), (*env)->NewStringUTF(env, lang));
    (*env)->SetIntField(env, params, (*env)->GetFieldID(env, pc, "_sampleRate", "I"), rate);
    return 0;
}

JNIEXPORT jlong JNICALL FN(elvisCreate)(JNIEnv *env, jobject self, jobject fm, jstring binFile, jstring language, jint sampleRate) {
    char lang[32] = ""; int rate = sampleRate;
    if (binFile != NULL) {
        char *name = jstr(env, binFile);
        char *data = read_file(env, fm, name, NULL);
        free(name);
        int rc = parse_bin(data, lang, &rate);
        free(data);
        if (rc != 0) return 0;
    } else {
        char *l = jstr(env, language);
        if (l == NULL) return 0;
        snprintf(lang, sizeof lang, "%s", l);
        free(l);
    }
    if (lang[0] == 0 || (rate != 8000 && rate != 16000)) return 0;
    Engine *e = calloc(1, sizeof(Engine));
    e->fm = fm ? (*env)->NewGlobalRef(env, fm) : NULL;
    snprintf(e->lang, sizeof e->lang, "%s", lang);
    e->rate = rate;
    e->threshold = DEFAULT_THRESHOLD;
    e->nres = -1;
    e->wuw_idx = -1;
    seg_reset(e, RECO_END);
    log_v("created", e->lang);
    return (jlong) (intptr_t) e;
}

static void free_strs(char **s, int n) {
    for (int i = 0; i < n; i++) free(s[i]);
    free(s);
}

static char **jstrs(JNIEnv *env, jobjectArray a, int n) {
    char **out = calloc(n > 0 ? n : 1, sizeof(char *));
    for (int i = 0; i < n; i++) out[i] = jstr(env, (*env)->GetObjectArrayElement(env, a, i));
    return out;
}

JNIEXPORT void JNICALL FN(elvisDestroy)(JNIEnv *env, jobject self, jlong h) {
    Engine *e = E(h);
    if (e == NULL) return;
    clear_grammar(e);
    free(e->cls); free(e->con);
    for (int i = 0; i < e->npron; i++) { free(e->pron[i].text); free(e->pron[i].pron); }
    free(e->pron);
    free_strs(e->active, e->nactive); free_strs(e->wphr, e->nwphr); free_strs(e->blob, e->nblob);
    free(e->adapt_phrase); free(e->log_id); free(e->audio); free(e->misc_user); free(e->misc_session);
    free(e->seg.pend);
    if (e->fm) (*env)->DeleteGlobalRef(env, e->fm);
    free(e);
}

JNIEXPORT jint JNICALL FN(elvisAddConstraint)(JNIEnv *env, jobject self, jlong h, jstring name, jint type, jint numTransitions, jboolean exclusive, jboolean dontRegister) {
    char *n = jstr(env, name);
    if (n == NULL || n[0] == 0) { free(n); return 2; }
    int rc = add_con(E(h), n, type, exclusive);
    free(n);
    return rc;
}

JNIEXPORT jint JNICALL FN(elvisDeleteConstraint)(JNIEnv *env, jobject self, jlong h, jstring name) {
    Engine *e = E(h);
    char *n = jstr(env, name);
    int i = n ? find_con(e, n) : -1;
    free(n);
    if (i < 0) return 1;
    free_con(&e->con[i]);
    memmove(&e->con[i], &e->con[i + 1], (e->ncon - i - 1) * sizeof(Constr));
    e->ncon--;
    return 0;
}

JNIEXPORT jint JNICALL FN(elvisClearGrammar)(JNIEnv *env, jobject self, jlong h) {
    clear_grammar(E(h));
    return 0;
}

JNIEXPORT jint JNICALL FN(elvisAddWordClass)(JNIEnv *env, jobject self, jlong h, jstring id, jint type, jboolean dontRegister) {
    char *i = jstr(env, id);
    if (i == NULL || i[0] == 0) { free(i); return 2; }
    /* a class that is not registered (full rebuild) starts over without its old members */
    int rc = add_class(E(h), i, type, dontRegister);
    free(i);
    return rc;
}

JNIEXPORT jint JNICALL FN(elvisAddClassMember)(JNIEnv *env, jobject self, jlong h, jstring cls, jstring text, jstring pron, jint part, jboolean valid, jint limit) {
    char *c = jstr(env, cls), *t = jstr(env, text), *p = jstr(env, pron);
    int rc = (c && t) ? add_member(E(h), c, t, p, part, valid) : 2;
    free(c); free(t); free(p);
    return rc;
}

JNIEXPORT jboolean JNICALL FN(elvisRemoveClassMember)(JNIEnv *env, jobject self, jlong h, jstring cls, jstring text) {
    Engine *e = E(h);
    char *c = jstr(env, cls), *t = jstr(env, text);
    int k = (c && t) ? find_class(e, c) : -1;
    int found = 0;
    if (k >= 0) for (int j = 0; j < e->cls[k].n; j++) if (strcmp(e->cls[k].m[j].text, t) == 0) found = 1;
    if (found) add_member(e, c, t, NULL, 0, 0);
    free(c); free(t);
    return found ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL FN(elvisAddExternalPronunciation)(JNIEnv *env, jobject self, jlong h, jstring text, jstring pron) {
    char *t = jstr(env, text), *p = jstr(env, pron);
    int rc;
    if (t == NULL || t[0] == 0) rc = 2;
    else if (p == NULL || p[0] == 0 || syllables(p) <= 0) rc = 6;
    else { set_pron(E(h), t, p); rc = 0; }
    free(t); free(p);
    return rc;
}

JNIEXPORT jint JNICALL FN(elvisAddTransition)(JNIEnv *env, jobject self, jlong h, jstring con, jstring from, jstring to, jint type) {
    char *c = jstr(env, con), *f = jstr(env, from), *t = jstr(env, to);
    int rc = (c && f && t) ? add_trans(E(h), c, f, t, type) : 1;
    free(c); free(f); free(t);
    return rc;
}

JNIEXPORT jint JNICALL FN(elvisSave)(JNIEnv *env, jobject self, jlong h, jstring fileName) {
    Engine *e = E(h);
    char *n = jstr(env, fileName);
    FILE *f = write_file(env, e->fm, n);
    free(n);
    if (f == NULL) return 1;
    save_state(e, f);
    return fclose(f) == 0 ? 0 : 1;
}

JNIEXPORT jint JNICALL FN(elvisLoad)(JNIEnv *env, jobject self, jlong h, jstring grammarFile, jstring adaptationFile, jboolean eliot) {
    Engine *e = E(h);
    if (grammarFile != NULL) {
        char *n = jstr(env, grammarFile);
        char *data = read_file(env, e->fm, n, NULL);
        free(n);
        if (data == NULL) return 1;
        int rc = load_state(e, data);
        free(data);
        if (rc != 0) return rc;
    }
    if (adaptationFile != NULL) {
        char *n = jstr(env, adaptationFile);
        char *data = read_file(env, e->fm, n, NULL);
        free(n);
        if (data == NULL) return 1;
        double t = 0; int sessions = 0;
        int ok = sscanf(data, "threshold %lf\nsessions %d", &t, &sessions) == 2 && t > 0;
        free(data);
        if (!ok) return 2;
        e->threshold = t; e->sessions = sessions;
    }
    return 0;
}

JNIEXPORT jint JNICALL FN(elvisStartRecognizing)(JNIEnv *env, jobject self, jlong h, jobjectArray constraints, jint count, jboolean flag) {
    Engine *e = E(h);
    char **names = jstrs(env, constraints, count);
    for (int i = 0; i < count; i++) {
        if (names[i] == NULL || find_con(e, names[i]) < 0) { free_strs(names, count); return 1; }
    }
    free_strs(e->active, e->nactive);
    e->active = names; e->nactive = count;
    e->mode = MODE_RECO; e->nres = -1; e->done = 0;
    free(e->misc_session); e->misc_session = NULL;
    seg_reset(e, RECO_END);
    if (e->log_status == 1 || e->log_status == 3) { e->log_status = 2; e->naudio = 0; }
    return 0;
}

static void write_logs(JNIEnv *env, Engine *e) {
    if (e->log_status != 2 || e->log_id == NULL) return;
    static const char *ext[] = { "elvisdump.psa", "elvisdump.rpr", "elvisdump.utt", "elvisdump.sph" };
    int ok = 1;
    for (int k = 0; k < 4 && ok; k++) {
        char name[512];
        snprintf(name, sizeof name, "%s%s", e->log_id, ext[k]);
        FILE *f = write_file(env, e->fm, name);
        if (f == NULL) { ok = 0; break; }
        if (k == 0) save_state(e, f);
        else if (k == 1) {
            for (int i = 0; i < e->nres && i < e->log_nbest; i++) {
                fprintf(f, "%d\t%s\t%d\t", i, e->con[e->res[i].con].name, e->res[i].score);
                for (int w = 0; w < e->res[i].n; w++)
                    fprintf(f, "%s%s", w ? " " : "", e->cls[e->res[i].cls[w]].m[e->res[i].mem[w]].text);
                fprintf(f, "\n");
            }
        } else if (k == 2) fprintf(f, "rate\t%d\nsamples\t%ld\nwords\t%d\nstart\t%ld\nend\t%ld\n", e->rate, e->naudio, e->seg.bursts, e->seg.seg_start, e->seg.seg_end);
        else fwrite(e->audio, sizeof(short), e->naudio, f);
        if (fclose(f) != 0) ok = 0;
    }
    e->log_status = ok ? 3 : 4;
}

static int plain_frame(Engine *e, int ev) {
    return ev;
}

JNIEXPORT jint JNICALL FN(elvisProcessAudio)(JNIEnv *env, jobject self, jlong h, jshortArray samples, jint length) {
    Engine *e = E(h);
    if (e->mode != MODE_RECO && e->mode != MODE_ADAPT) return 3;
    if (e->done) return 2;
    jshort *s = (*env)->GetShortArrayElements(env, samples, NULL);
    keep_audio(e, s, length);
    int ev = seg_run(e, s, length, plain_frame);
    (*env)->ReleaseShortArrayElements(env, samples, s, JNI_ABORT);
    if (ev == EV_END) {
        e->done = 1;
        if (e->mode == MODE_RECO) { recognize(e); write_logs(env, e); }
        else { e->adapt_bursts = e->seg.bursts; e->adapt_energy = e->seg.speech_energy; e->adapt_frames = e->seg.speech_frames; }
        return 2;
    }
    return e->seg.seg_active ? 1 : 0;
}

JNIEXPORT jint JNICALL FN(elvisStopRecognizing)(JNIEnv *env, jobject self, jlong h, jboolean noSaveAdap) {
    Engine *e = E(h);
    if (e->mode != MODE_RECO && e->mode != MODE_ADAPT) return 1;
    if (!e->done && e->seg.seg_active) {
        /* the audio ended inside speech: the utterance ends here */
        e->seg.seg_end = e->seg.pos;
        e->done = 1;
        if (e->mode == MODE_RECO) { recognize(e); write_logs(env, e); }
        else { e->adapt_bursts = e->seg.bursts; e->adapt_energy = e->seg.speech_energy; e->adapt_frames = e->seg.speech_frames; }
    }
    if (e->mode == MODE_RECO) {
        if (!e->done) { e->nres = 0; appendf(&e->misc_session, "recognition: no speech%s%s\n", NULL, NULL); }
        if (e->log_status == 2 && !e->done) e->log_status = 4;
        e->mode = MODE_IDLE;
    }
    return 0;
}

JNIEXPORT jint JNICALL FN(elvisGetChoiceCount)(JNIEnv *env, jobject self, jlong h) {
    return E(h)->nres;
}

JNIEXPORT jint JNICALL FN(elvisGetGateConfidence)(JNIEnv *env, jobject self, jlong h) {
    Engine *e = E(h);
    if (e->nres <= 0) return 0;
    int off = (e->res[0].score - 1000) / 100;
    return off >= 2 ? 0 : 100 - 50 * off;
}

static jobject new_entry(JNIEnv *env, const char *constraint, int score) {
    jclass c = (*env)->FindClass(env, "com/ixnotec/dragon/toolkit/elvis/NbestEntryJni");
    jmethodID ctor = (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;I)V");
    return (*env)->NewObject(env, c, ctor, (*env)->NewStringUTF(env, constraint), (jint) score);
}

static void entry_word(JNIEnv *env, jobject entry, const char *slot, const char *surface, const char *spoken, const char *phrase, int id) {
    jclass c = (*env)->GetObjectClass(env, entry);
    jmethodID add = (*env)->GetMethodID(env, c, "addWord", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[II)V");
    jintArray ids = (*env)->NewIntArray(env, 1);
    jint v = id;
    (*env)->SetIntArrayRegion(env, ids, 0, 1, &v);
    (*env)->CallVoidMethod(env, entry, add, (*env)->NewStringUTF(env, slot), (*env)->NewStringUTF(env, surface),
            spoken ? (*env)->NewStringUTF(env, spoken) : NULL, (*env)->NewStringUTF(env, phrase), ids, (jint) id);
}

static int list_add(JNIEnv *env, jobject list, jobject item) {
    jclass lc = (*env)->GetObjectClass(env, list);
    (*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, lc, "add", "(Ljava/lang/Object;)Z"), item);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return 1; }
    return 0;
}

JNIEXPORT jint JNICALL FN(elvisGetChoiceListEntry)(JNIEnv *env, jobject self, jlong h, jint index, jobject list) {
    Engine *e = E(h);
    if (index < 0 || index >= e->nres || list == NULL) return 1;
    Cand *c = &e->res[index];
    jobject entry = new_entry(env, e->con[c->con].name, c->score);
    if (entry == NULL) return 2;
    for (int w = 0; w < c->n; w++) {
        WClass *k = &e->cls[c->cls[w]];
        Member *m = &k->m[c->mem[w]];
        const char *spoken = m->pron ? m->pron : find_pron(e, m->text);
        entry_word(env, entry, k->id, m->text, spoken, m->text, c->mem[w]);
    }
    return list_add(env, list, entry);
}

JNIEXPORT jint JNICALL FN(elvisGetSoundLevel)(JNIEnv *env, jobject self, jlong h) {
    double rms = E(h)->seg.last_rms;
    int level = (int) (20.0 * log10(rms + 1.0));
    return level < 0 ? 0 : level > 100 ? 100 : level;
}

/* ---------- endpointing ---------- */

JNIEXPORT jint JNICALL FN(elvisStartEndpointing)(JNIEnv *env, jobject self, jlong h, jint alarmFlag, jint maxSilence, jboolean oneUtt, jstring alarmFile) {
    Engine *e = E(h);
    if (maxSilence < 10) return 1;
    e->mode = MODE_ENDPOINT; e->one_utt = oneUtt; e->done = 0;
    seg_reset(e, maxSilence / 10);
    return 0;
}

JNIEXPORT jint JNICALL FN(elvisProcessEndpointingAudio)(JNIEnv *env, jobject self, jlong h, jshortArray samples, jint length) {
    Engine *e = E(h);
    if (e->mode != MODE_ENDPOINT) return 3;
    if (e->done) return 2;
    jshort *s = (*env)->GetShortArrayElements(env, samples, NULL);
    int ev = seg_run(e, s, length, plain_frame);
    (*env)->ReleaseShortArrayElements(env, samples, s, JNI_ABORT);
    if (ev == EV_END) {
        if (e->one_utt) e->done = 1;
        return 2;
    }
    return e->seg.seg_active ? 1 : 0;
}

JNIEXPORT jint JNICALL FN(elvisStopEndpointing)(JNIEnv *env, jobject self, jlong h) {
    Engine *e = E(h);
    if (e->mode != MODE_ENDPOINT) return 1;
    e->mode = MODE_IDLE;
    return 0;
}

/* ---------- wakeup ---------- */

static void wuw_match(Engine *e) {
    int best = -1, bestd = 1 << 30;
    int tol = e->penalty > 0 ? e->penalty / 100 : 0;
    for (int i = 0; i < e->nwphr; i++) {
        int d = abs(count_words(e->wphr[i]) - e->seg.bursts);
        if (d <= tol && d < bestd) { best = i; bestd = d; }
    }
    e->wuw_idx = best;
    e->wuw_score = best >= 0 ? 1000 + 100 * bestd : 0;
}

static int wuw_frame(Engine *e, int ev) {
    Seg *s = &e->seg;
    switch (e->wstate) {
    case WS_LISTEN:
        if (ev == EV_END) {
            wuw_match(e);
            if (e->wuw_idx >= 0) {
                e->wuw_start = s->seg_start; e->wuw_end = s->seg_end; e->have_wuw = 1; e->wakeups++;
                e->cmd_start = -1; e->cmd_end = -1;
                if (e->command) { e->wstate = WS_CMD_WAIT; s->seg_end_frames = e->end_silence / 10 > 0 ? (int) (e->end_silence / 10) : RECO_END; }
                appendf(&e->misc_session, "wakeup: %s%s\n", e->wphr[e->wuw_idx], NULL);
                return 2;
            }
        }
        return 0;
    case WS_CMD_WAIT:
        if (ev == EV_START) { e->wstate = WS_CMD; e->cmd_start = s->seg_start; return 3; }
        if (e->start_bailout >= 0 && s->pos - e->wuw_end >= e->start_bailout * e->rate / 1000) {
            e->wstate = WS_LISTEN; s->seg_end_frames = WUW_END;
            return 5;
        }
        return 0;
    default:
        if (ev == EV_END) {
            if ((s->seg_end - e->cmd_start) * 1000 / e->rate < e->min_cmd) {
                /* too short for a command: keep waiting for one */
                e->wstate = WS_CMD_WAIT;
                return 0;
            }
            e->cmd_end = s->seg_end;
            e->wstate = WS_LISTEN; s->seg_end_frames = WUW_END;
            return 4;
        }
        return 0;
    }
}

JNIEXPORT jint JNICALL FN(elvisStartWakeupMode)(JNIEnv *env, jobject self, jlong h, jboolean enableAlarm, jobjectArray phrases, jint option, jint timeout, jint maxNumAdaps, jint timeoutSilence, jint timeoutNoAdap, jint singleWakeupTimeout, jboolean saveAdap) {
    Engine *e = E(h);
    int n = (*env)->GetArrayLength(env, phrases);
    char **p = jstrs(env, phrases, n);
    for (int i = 0; i < n; i++) {
        if (p[i] == NULL || count_words(p[i]) == 0) { free_strs(p, n); return 1; }
    }
    free_strs(e->wphr, e->nwphr);
    e->wphr = p; e->nwphr = n;
    e->mode = MODE_WAKEUP; e->wstate = WS_LISTEN;
    e->command = enableAlarm; e->start_bailout = timeout; e->adapt_wakeups = maxNumAdaps;
    e->end_silence = timeoutSilence; e->min_cmd = timeoutNoAdap; e->penalty = singleWakeupTimeout;
    e->have_wuw = 0; e->wuw_idx = -1; e->wakeups = 0;
    free(e->misc_session); e->misc_session = NULL;
    seg_reset(e, WUW_END);
    return 0;
}

JNIEXPORT jint JNICALL FN(elvisProcessWakeupAudio)(JNIEnv *env, jobject self, jlong h, jshortArray samples, jint length) {
    Engine *e = E(h);
    if (e->mode != MODE_WAKEUP) return 1;
    jshort *s = (*env)->GetShortArrayElements(env, samples, NULL);
    int res = seg_run(e, s, length, wuw_frame);
    (*env)->ReleaseShortArrayElements(env, samples, s, JNI_ABORT);
    if (res != 0) return res;
    /* no change: the phase goes on (1 while speech is heard, 2 waiting for a command, 3 in it) */
    return e->wstate == WS_CMD_WAIT ? 2 : e->wstate == WS_CMD ? 3 : e->seg.seg_active ? 1 : 0;
}

JNIEXPORT jint JNICALL FN(elvisGetWakeupStartTime)(JNIEnv *env, jobject self, jlong h, jboolean command) {
    Engine *e = E(h);
    long t = command ? e->cmd_start : e->wuw_start;
    if (!e->have_wuw || t < 0) return -1;
    return (jint) (e->seg.fed - t);
}

JNIEXPORT jint JNICALL FN(elvisGetWakeupEndTime)(JNIEnv *env, jobject self, jlong h, jboolean command) {
    Engine *e = E(h);
    long t = command ? e->cmd_end : e->wuw_end;
    if (!e->have_wuw || t < 0) return -1;
    return (jint) (e->seg.fed - t);
}

JNIEXPORT jint JNICALL FN(elvisGetWakeupEntry)(JNIEnv *env, jobject self, jlong h, jobject list) {
    Engine *e = E(h);
    if (!e->have_wuw || e->wuw_idx < 0 || e->wuw_idx >= e->nwphr || list == NULL) return 1;
    const char *phrase = e->wphr[e->wuw_idx];
    jobject entry = new_entry(env, "wakeup", e->wuw_score);
    if (entry == NULL) return 2;
    entry_word(env, entry, "wakeup", phrase, find_pron(e, phrase), phrase, e->wuw_idx);
    return list_add(env, list, entry);
}

JNIEXPORT jint JNICALL FN(elvisStopWakeupMode)(JNIEnv *env, jobject self, jlong h, jstring fileName) {
    Engine *e = E(h);
    if (e->mode != MODE_WAKEUP) return 1;
    int res = 0;
    Seg *s = &e->seg;
    if (s->seg_active) {
        /* the audio ended inside speech: it ends here */
        s->seg_end = s->pos; s->seg_active = 0;
        if (e->wstate == WS_LISTEN) {
            wuw_match(e);
            if (e->wuw_idx >= 0) { e->wuw_start = s->seg_start; e->wuw_end = s->seg_end; e->have_wuw = 1; e->wakeups++; e->cmd_start = e->cmd_end = -1; res = 2; }
        } else if (e->wstate == WS_CMD) { e->cmd_end = s->seg_end; res = 2; }
    }
    e->mode = MODE_IDLE;
    /* auto-adaptation keeps the speech level of the wakeups heard */
    if (e->adapt_wakeups > 0 && e->wakeups > 0 && s->speech_frames > 0 && fileName != NULL) {
        double t = 0.3 * s->speech_energy / s->speech_frames;
        char *n = jstr(env, fileName);
        FILE *f = write_file(env, e->fm, n);
        free(n);
        if (f != NULL) { fprintf(f, "threshold %.1f\nsessions %d\n", t > 200 ? t : 200, e->wakeups); fclose(f); }
    }
    return res;
}

JNIEXPORT jboolean JNICALL FN(elvisCheckWakeupPhrase)(JNIEnv *env, jobject self, jlong h, jstring phrase) {
    char *p = jstr(env, phrase);
    int ok = p != NULL && syllables(p) >= 3 && count_words(p) <= 4;
    free(p);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL FN(elvisEvaluateWakeupPhrase)(JNIEnv *env, jobject self, jlong h, jstring phrase) {
    char *p = jstr(env, phrase);
    int syl = p ? syllables(p) : -1;
    int words = p ? count_words(p) : 0;
    free(p);
    if (syl <= 0) return -1;
    /* longer phrases are told apart from ordinary speech more easily */
    int score = syl * 20 + (words > 1 ? 10 : 0);
    return score > 100 ? 100 : score;
}

/* ---------- adaptation ---------- */

JNIEXPORT jint JNICALL FN(elvisStartAdaptation)(JNIEnv *env, jobject self, jlong h, jstring phrase) {
    Engine *e = E(h);
    char *p = jstr(env, phrase);
    if (p == NULL || count_words(p) == 0) { free(p); return 1; }
    free(e->adapt_phrase);
    e->adapt_phrase = p;
    e->mode = MODE_ADAPT; e->done = 0;
    e->adapt_bursts = 0; e->adapt_energy = 0; e->adapt_frames = 0;
    free(e->misc_session); e->misc_session = NULL;
    seg_reset(e, RECO_END);
    return 0;
}

JNIEXPORT jint JNICALL FN(elvisProcessAdaptation)(JNIEnv *env, jobject self, jlong h) {
    Engine *e = E(h);
    if (e->adapt_phrase == NULL) return 1;
    e->mode = MODE_IDLE;
    if (e->adapt_frames == 0) { appendf(&e->misc_session, "adaptation: no speech for '%s'%s\n", e->adapt_phrase, NULL); return 2; }
    if (abs(e->adapt_bursts - count_words(e->adapt_phrase)) > 1) {
        appendf(&e->misc_session, "adaptation: speech does not fit '%s'%s\n", e->adapt_phrase, NULL);
        return 3;
    }
    double t = 0.3 * e->adapt_energy / e->adapt_frames;
    e->threshold = t > 200 ? t : 200;
    e->sessions++;
    char num[64];
    snprintf(num, sizeof num, "%.1f", e->threshold);
    appendf(&e->misc_session, "adaptation: '%s' threshold %s\n", e->adapt_phrase, num);
    return 0;
}

JNIEXPORT jint JNICALL FN(elvisEndAdaptationSession)(JNIEnv *env, jobject self, jlong h, jstring fileName, jboolean finalize) {
    Engine *e = E(h);
    if (e->sessions == 0) return 1;
    char *n = jstr(env, fileName);
    FILE *f = write_file(env, e->fm, n);
    free(n);
    if (f == NULL) return 2;
    fprintf(f, "threshold %.1f\nsessions %d\n", e->threshold, e->sessions);
    fclose(f);
    if (finalize) { free(e->adapt_phrase); e->adapt_phrase = NULL; }
    return 0;
}

/* ---------- logging, blobs, misc ---------- */

JNIEXPORT void JNICALL FN(elvisEnableVerboseLogging)(JNIEnv *env, jobject self, jboolean enable) {
    verbose = enable;
}

JNIEXPORT jint JNICALL FN(elvisEnableRecognitionLogging)(JNIEnv *env, jobject self, jlong h, jstring id, jint genNBest, jstring binFileName) {
    Engine *e = E(h);
    char *i = jstr(env, id);
    if (i == NULL) return 1;
    free(e->log_id);
    e->log_id = i;
    e->log_nbest = genNBest > 0 ? genNBest : 1;
    e->log_status = 1;
    return 0;
}

JNIEXPORT jint JNICALL FN(elvisGetRecognitionLoggingStatus)(JNIEnv *env, jobject self, jlong h) {
    return E(h)->log_status;
}

static char *misc_text(Engine *e) {
    char *t = NULL;
    if (e->misc_user) appendf(&t, "%s%s", e->misc_user, NULL);
    if (e->misc_session) appendf(&t, "%s%s", e->misc_session, NULL);
    return t;
}

JNIEXPORT jint JNICALL FN(elvisGetMiscLoggingSize)(JNIEnv *env, jobject self, jlong h) {
    char *t = misc_text(E(h));
    int n = t ? (int) strlen(t) + 1 : 0;
    free(t);
    return n;
}

JNIEXPORT jint JNICALL FN(elvisGetMiscLogging)(JNIEnv *env, jobject self, jlong h, jbyteArray buffer) {
    char *t = misc_text(E(h));
    if (t == NULL) return 1;
    int n = (int) strlen(t);
    int cap = (*env)->GetArrayLength(env, buffer);
    if (n > cap) n = cap;
    (*env)->SetByteArrayRegion(env, buffer, 0, n, (const jbyte *) t);
    free(t);
    return 0;
}

JNIEXPORT jboolean JNICALL FN(elvisLogMiscInfo)(JNIEnv *env, jobject self, jlong h, jstring tag, jstring data) {
    Engine *e = E(h);
    if (e == NULL) return JNI_FALSE;
    char *t = jstr(env, tag), *d = jstr(env, data);
    appendf(&e->misc_user, "%s=%s\n", t, d);
    free(t); free(d);
    return JNI_TRUE;
}

JNIEXPORT jintArray JNICALL FN(elvisCreateBlob)(JNIEnv *env, jobject self, jlong h, jobjectArray phrases, jint sbw, jint sba, jint saa, jint fullBargein, jint tries) {
    Engine *e = E(h);
    int n = (*env)->GetArrayLength(env, phrases);
    char **p = jstrs(env, phrases, n);
    for (int i = 0; i < n; i++) {
        if (p[i] == NULL || syllables(p[i]) <= 0) { free_strs(p, n); return NULL; }
    }
    free_strs(e->blob, e->nblob);
    e->blob = p; e->nblob = n;
    jintArray ids = (*env)->NewIntArray(env, n);
    for (int i = 0; i < n; i++) {
        unsigned int hash = 5381;
        for (const char *c = p[i]; *c; c++) hash = hash * 33 + (unsigned char) tolower((unsigned char) *c);
        jint v = (jint) (hash & 0x7fffffff);
        (*env)->SetIntArrayRegion(env, ids, i, 1, &v);
    }
    return ids;
}

JNIEXPORT jint JNICALL FN(elvisForgetBlob)(JNIEnv *env, jobject self, jlong h) {
    Engine *e = E(h);
    if (e->nblob == 0) return 1;
    free_strs(e->blob, e->nblob);
    e->blob = NULL; e->nblob = 0;
    return 0;
}

JNIEXPORT jint JNICALL FN(elvisSetTargetCPU)(JNIEnv *env, jobject self, jlong h, jstring cpu) {
    Engine *e = E(h);
    char *c = jstr(env, cpu);
    static const char *known[] = { "generic", "arm", "arm64", "x86", "x86_64" };
    int rc = 1;
    for (int i = 0; c && i < 5; i++) if (strcmp(c, known[i]) == 0) rc = 0;
    if (rc == 0) snprintf(e->cpu, sizeof e->cpu, "%s", c);
    free(c);
    return rc;
}

JNIEXPORT jint JNICALL FN(elvisReleaseUnusedMemory)(JNIEnv *env, jobject self, jlong h) {
    Engine *e = E(h);
    if (e->log_status != 2) { free(e->audio); e->audio = NULL; e->naudio = e->caudio = 0; }
    return 0;
}
