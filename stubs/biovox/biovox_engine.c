/*
 * Stand-in for the BioVox speaker-verification engine, which can't be had here.
 * Built into libBioVox_ndk.so by build.sh; README.md describes it and its file formats.
 *
 * Features: 16 kHz 16-bit PCM is cut into 32 ms frames every 10 ms. A frame is kept when it is
 * loud enough (within 30 dB of the recording's loud frames) and voiced (normalised
 * autocorrelation peak of 0.5 or more at a pitch of 62.5..400 Hz). A kept frame gives 30
 * mel-cepstral coefficients (c1..c30 of 40 bands, 80..7900 Hz) and its log pitch.
 * Signature: per-feature mean and deviation, a codebook of the cepstra (k-means, up to 32
 * codewords), and the distortion that unseen speech of the same voice gives against such a
 * codebook (one trained on half of the speech, measured on the other half, both ways).
 * Verification: distance D = codebook distortion / that reference + 1.5 z(mean pitch)^2 + the
 * mean squared log ratio of the cepstral deviations; the same voice gives about 0.4..1.3.
 * Accepted when D <= Dmax(X), X = security level + 5000 (base security level - 1): the app's own
 * scale, on which 0.01 of base security weighs as 50 levels. Dmax is 1.5 at X = 50 (the defaults),
 * falls steeply above (0.3 at 80) and rises gently below (1.56 at 20, 1.69 at -50).
 * Score: 1 / (1 + (D / 1.5)^4), so 0.5 at the defaults' threshold.
 */
#include "biovox_engine.h"

#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define RATE 16000
#define FRAME 512
#define HOP 160
#define NMEL 40
#define NCEP 30
#define DIM (NCEP + 1)              /* the cepstra, then 4 log2(pitch / 120 Hz) */
#define K 32                        /* most codewords */
#define MIN_SAMPLES (RATE / 2)
#define MIN_VOICED_VERIFY 40        /* 0.4 s of voiced frames */
#define MIN_VOICED_SIGN 100         /* 1 s */
#define D50 1.5                     /* Dmax at X = 50 (level 50, base 1.0); score 0.5 there */
#define FEAT_MAGIC "BVF1"
#define SIGN_FEATS "VU.sign.feat.temp"
#define ACUM_FEATS "VU.acum.feat.temp"

typedef struct { int frames, nk; float ref, mean[DIM], sd[DIM], cb[K][NCEP]; } Sig;
typedef struct { float *v; int n; } Feats; /* n frames of DIM floats */

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static struct { int up; char dir[1024]; float bsl; Sig *sig; int n; } E;
static int level = 50;
static long pre_frames;

/* ---------- signal analysis ---------- */

/* In-place FFT of n points; cs and sn hold cos and sin of -2 pi k / n for k < n / 2. */
static void fft(float *re, float *im, int n, const float *cs, const float *sn)
{
	for (int i = 1, j = 0; i < n; i++) {
		int bit = n >> 1;
		for (; j & bit; bit >>= 1) j ^= bit;
		j |= bit;
		if (i < j) { float t = re[i]; re[i] = re[j]; re[j] = t; t = im[i]; im[i] = im[j]; im[j] = t; }
	}
	for (int len = 2; len <= n; len <<= 1)
		for (int i = 0; i < n; i += len)
			for (int k = 0; k < len / 2; k++) {
				float c = cs[k * (n / len)], s = sn[k * (n / len)];
				float *ur = &re[i + k], *ui = &im[i + k], *vr = &re[i + k + len / 2], *vi = &im[i + k + len / 2];
				float tr = *vr * c - *vi * s, ti = *vr * s + *vi * c;
				*vr = *ur - tr; *vi = *ui - ti; *ur += tr; *ui += ti;
			}
}

/* Pitch in Hz of a frame, or 0 when it is not voiced. */
static float pitch(const float *x)
{
	float r[FRAME / 2 + 2] = { 0 }, best = 0;
	double e[FRAME + 1] = { 0 };
	int lo = RATE / 400, hi = FRAME / 2, kbest = 0;
	for (int i = 0; i < FRAME; i++) e[i + 1] = e[i] + x[i] * x[i];
	for (int k = lo; k <= hi; k++) {
		float xy = 0;
		for (int i = 0; i + k < FRAME; i++) xy += x[i] * x[i + k];
		double xx = e[FRAME - k], yy = e[FRAME] - e[k];
		r[k] = xx > 0 && yy > 0 ? xy / sqrt(xx * yy) : 0;
		if (r[k] > best) { best = r[k]; kbest = k; }
	}
	if (best < 0.5f) return 0;
	for (int k = lo + 1; k < kbest; k++) /* the shortest lag nearly as good: no octave errors */
		if (r[k] >= 0.9f * best && r[k] >= r[k - 1] && r[k] >= r[k + 1]) return (float)RATE / k;
	return (float)RATE / kbest;
}

static int cmp_float(const void *a, const void *b) { float x = *(const float *)a, y = *(const float *)b; return (x > y) - (x < y); }

/* The voiced frames' features, or a negative code. */
static int extract(const short *s, int n, Feats *f)
{
	f->v = NULL; f->n = 0;
	if (!s || n < MIN_SAMPLES) return BV_ERR_SHORT_INPUT;
	int nf = (n - FRAME) / HOP + 1;
	float *db = malloc(nf * sizeof *db), *sorted = malloc(nf * sizeof *sorted);
	f->v = malloc((size_t)nf * DIM * sizeof(float));
	if (!db || !sorted || !f->v) { free(db); free(sorted); free(f->v); f->v = NULL; return BV_ERR_LITTLE_VOICE; }
	for (int t = 0; t < nf; t++) {
		double e = 0;
		for (int i = 0; i < FRAME; i++) e += (double)s[t * HOP + i] * s[t * HOP + i];
		sorted[t] = db[t] = 10 * log10(e / FRAME + 1e-3);
	}
	qsort(sorted, nf, sizeof *sorted, cmp_float);
	float gate = sorted[(int)(0.95f * (nf - 1))] - 30;
	if (gate < 34) gate = 34; /* an RMS of about 50 (of 32768): below that it is silence */
	free(sorted);

	float lo = 2595 * log10f(1 + 80 / 700.0f), hi = 2595 * log10f(1 + 7900 / 700.0f), edge[NMEL + 2], win[FRAME], cs[FRAME / 2], sn[FRAME / 2];
	for (int m = 0; m < NMEL + 2; m++) edge[m] = 700 * (powf(10, (lo + (hi - lo) * m / (NMEL + 1)) / 2595) - 1) * FRAME / RATE;
	for (int i = 0; i < FRAME; i++) win[i] = 0.54f - 0.46f * cosf(2 * M_PI * i / (FRAME - 1));
	for (int i = 0; i < FRAME / 2; i++) { cs[i] = cosf(-2 * M_PI * i / FRAME); sn[i] = sinf(-2 * M_PI * i / FRAME); }
	for (int t = 0; t < nf; t++) {
		if (db[t] < gate) continue;
		float x[FRAME], re[FRAME], im[FRAME], lm[NMEL], mean = 0;
		for (int i = 0; i < FRAME; i++) mean += x[i] = s[t * HOP + i] / 32768.0f;
		mean /= FRAME;
		for (int i = 0; i < FRAME; i++) x[i] -= mean;
		float f0 = pitch(x);
		if (f0 <= 0) continue;
		for (int i = 0; i < FRAME; i++) { re[i] = (x[i] - (i ? 0.97f * x[i - 1] : 0)) * win[i]; im[i] = 0; }
		fft(re, im, FRAME, cs, sn);
		for (int m = 0; m < NMEL; m++) {
			double e = 0;
			for (int b = (int)edge[m] + 1; b < edge[m + 2] && b <= FRAME / 2; b++) {
				float w = b < edge[m + 1] ? (b - edge[m]) / (edge[m + 1] - edge[m]) : (edge[m + 2] - b) / (edge[m + 2] - edge[m + 1]);
				e += w * (re[b] * re[b] + im[b] * im[b]);
			}
			lm[m] = logf(e + 1e-9f);
		}
		float *v = f->v + (size_t)f->n++ * DIM;
		for (int k = 1; k <= NCEP; k++) {
			double c = 0;
			for (int m = 0; m < NMEL; m++) c += lm[m] * cos(M_PI * k * (m + 0.5) / NMEL);
			v[k - 1] = c * sqrt(2.0 / NMEL);
		}
		v[NCEP] = 4 * log2f(f0 / 120);
	}
	free(db);
	return f->n > 0 ? 0 : BV_ERR_LITTLE_VOICE;
}

/* ---------- feature files: "BVF1", int32 dimension, int32 frames, frames x dim float32 ---------- */

static int write_feats(const char *path, const Feats *f)
{
	FILE *fp = fopen(path, "wb");
	int hdr[2] = { DIM, f->n }, ok;
	if (!fp) return BV_ERR_FILE;
	ok = fwrite(FEAT_MAGIC, 1, 4, fp) == 4 && fwrite(hdr, sizeof hdr, 1, fp) == 1
		&& fwrite(f->v, sizeof(float) * DIM, f->n, fp) == (size_t)f->n;
	return fclose(fp) == 0 && ok ? 0 : BV_ERR_FILE;
}

/* Appends a feature file's frames to f. */
static int read_feats(const char *path, Feats *f)
{
	FILE *fp = fopen(path, "rb");
	char magic[4];
	int hdr[2];
	if (!fp) return BV_ERR_FILE;
	if (fread(magic, 1, 4, fp) != 4 || memcmp(magic, FEAT_MAGIC, 4) || fread(hdr, sizeof hdr, 1, fp) != 1
		|| hdr[0] != DIM || hdr[1] < 0 || hdr[1] > 50000000) { fclose(fp); return BV_ERR_FILE; }
	float *v = realloc(f->v, ((size_t)f->n + hdr[1]) * DIM * sizeof(float) + 1);
	if (!v) { fclose(fp); return BV_ERR_FILE; }
	f->v = v;
	size_t got = fread(f->v + (size_t)f->n * DIM, sizeof(float) * DIM, hdr[1], fp);
	fclose(fp);
	if (got != (size_t)hdr[1]) return BV_ERR_FILE;
	f->n += hdr[1];
	return 0;
}

/* ---------- signatures ---------- */

static void stats(const Feats *f, Sig *g)
{
	g->frames = f->n;
	for (int d = 0; d < DIM; d++) {
		double s = 0, s2 = 0;
		for (int t = 0; t < f->n; t++) { double x = f->v[(size_t)t * DIM + d]; s += x; s2 += x * x; }
		g->mean[d] = s / f->n;
		g->sd[d] = fmax(sqrt(fmax(s2 / f->n - g->mean[d] * (double)g->mean[d], 0)), 0.05);
	}
}

/* Squared standardised distance from frame x to g's nearest codeword; *which gets its number. */
static float nearest(const float *x, const Sig *g, int *which)
{
	float best = 1e30f;
	for (int k = 0; k < g->nk; k++) {
		float s = 0;
		for (int d = 0; d < NCEP; d++) { float z = (x[d] - g->cb[k][d]) / g->sd[d]; s += z * z; }
		if (s < best) { best = s; *which = k; }
	}
	return best;
}

static void kmeans(const Feats *f, Sig *g)
{
	double acc[K][NCEP];
	int cnt[K], k;
	for (k = 0; k < g->nk; k++) memcpy(g->cb[k], f->v + (size_t)(k * (long)f->n / g->nk) * DIM, sizeof g->cb[k]);
	for (int it = 0; it < 20; it++) {
		memset(acc, 0, sizeof acc); memset(cnt, 0, sizeof cnt);
		for (int t = 0; t < f->n; t++) {
			const float *x = f->v + (size_t)t * DIM;
			nearest(x, g, &k);
			cnt[k]++;
			for (int d = 0; d < NCEP; d++) acc[k][d] += x[d];
		}
		for (k = 0; k < g->nk; k++) if (cnt[k]) for (int d = 0; d < NCEP; d++) g->cb[k][d] = acc[k][d] / cnt[k];
	}
}

/* Mean squared standardised distance per coefficient from f's frames to g's codebook. */
static double distortion(const Feats *f, const Sig *g)
{
	double s = 0;
	int k;
	for (int t = 0; t < f->n; t++) s += nearest(f->v + (size_t)t * DIM, g, &k);
	return s / ((double)f->n * NCEP);
}

static int train(const Feats *f, Sig *g)
{
	Feats h[2] = { { malloc((size_t)f->n * DIM * sizeof(float)), 0 }, { malloc((size_t)f->n * DIM * sizeof(float)), 0 } };
	if (!h[0].v || !h[1].v) { free(h[0].v); free(h[1].v); return BV_ERR_FILE; }
	stats(f, g);
	g->nk = f->n / 8 > K ? K : f->n / 8; /* 8 frames a codeword or more */
	int block = f->n >= 400 ? 100 : f->n / 4; /* alternate blocks (1 s) into two halves */
	for (int t = 0; t < f->n; t++) {
		Feats *o = &h[(t / block) & 1];
		memcpy(o->v + (size_t)o->n++ * DIM, f->v + (size_t)t * DIM, DIM * sizeof(float));
	}
	g->ref = 0;
	for (int i = 0; i < 2; i++) {
		Sig half = *g;
		kmeans(&h[i], &half);
		g->ref += distortion(&h[1 - i], &half) / 2;
	}
	free(h[0].v); free(h[1].v);
	if (!(g->ref > 0)) g->ref = 1;
	kmeans(f, g);
	return 0;
}

/* Puts g at number creation (1-based), or adds it when creation is 0 or past the end. */
static int store_sig(const Sig *g, int creation)
{
	if (creation >= 1 && creation <= E.n) { E.sig[creation - 1] = *g; return 0; }
	Sig *s = realloc(E.sig, (E.n + 1) * sizeof *s);
	if (!s) return BV_ERR_FILE;
	E.sig = s;
	E.sig[E.n++] = *g;
	return 0;
}

/* Largest distance accepted: steep above X = 50, gentle below it. */
static double dmax(void)
{
	double x = level + 5000.0 * (E.bsl - 1);
	return x >= 50 ? D50 * exp(-(x - 50) / 18.6) : D50 * (1 + (50 - x) / 800);
}

static void verify(const Feats *f, const Sig *g, float out[2])
{
	Sig t;
	double sdr = 0;
	stats(f, &t);
	for (int d = 0; d < NCEP; d++) sdr += pow(log(t.sd[d] / g->sd[d]), 2) / NCEP;
	double zp = (t.mean[NCEP] - g->mean[NCEP]) / g->sd[NCEP];
	double D = distortion(f, g) / g->ref + 1.5 * zp * zp + sdr;
	out[0] = D <= dmax() ? 1 : 0;
	out[1] = 1 / (1 + pow(D / D50, 4));
}

/* ---------- text files (hex float bits keep them exact and free of the locale) ---------- */

static int put_floats(FILE *fp, const float *v, int n)
{
	for (int d = 0; d < n; d++) {
		unsigned u;
		memcpy(&u, &v[d], 4);
		fprintf(fp, d ? " %08x" : "%08x", u);
	}
	return fputc('\n', fp) != EOF;
}

static int get_floats(FILE *fp, float *v, int n)
{
	for (int d = 0; d < n; d++) {
		unsigned u;
		if (fscanf(fp, "%x", &u) != 1) return 0;
		memcpy(&v[d], &u, 4);
	}
	return 1;
}

static int skip_comments(FILE *fp)
{
	int c;
	while ((c = fgetc(fp)) == '#' || c == '\n' || c == '\r' || c == ' ')
		if (c == '#') while ((c = fgetc(fp)) != '\n' && c != EOF) ;
	return c == EOF ? EOF : ungetc(c, fp);
}

/* A decimal as Java's String.valueOf(float) writes it ("1.0", "0.95", "1.0E-4"). */
static float parse_decimal(const char *p)
{
	double v = 0, sign = 1, scale = 1;
	while (*p == ' ') p++;
	if (*p == '-' || *p == '+') sign = *p++ == '-' ? -1 : 1;
	for (; *p >= '0' && *p <= '9'; p++) v = v * 10 + (*p - '0');
	if (*p == '.') for (p++; *p >= '0' && *p <= '9'; p++) v += (*p - '0') * (scale /= 10);
	if (*p == 'e' || *p == 'E') v *= pow(10, atoi(p + 1));
	return sign * v;
}

/* ---------- the interface ---------- */

static int load_locked(const char *path)
{
	FILE *fp = path && *path ? fopen(path, "r") : NULL;
	int n = -1;
	if (!fp) return BV_ERR_FILE;
	if (skip_comments(fp) == EOF || fscanf(fp, "signatures %d", &n) != 1 || n < 0 || n > 1000) { fclose(fp); return BV_ERR_FILE; }
	Sig *s = calloc(n + 1, sizeof *s);
	for (int i = 0; s && i < n; i++)
		if (skip_comments(fp) == EOF || fscanf(fp, "signature %d %d", &s[i].frames, &s[i].nk) != 2 || s[i].nk < 1 || s[i].nk > K
			|| !get_floats(fp, &s[i].ref, 1) || !get_floats(fp, s[i].mean, DIM) || !get_floats(fp, s[i].sd, DIM)) { free(s); s = NULL; }
		else for (int k = 0; k < s[i].nk; k++) if (!get_floats(fp, s[i].cb[k], NCEP)) { free(s); s = NULL; break; }
	fclose(fp);
	if (!s) return BV_ERR_FILE;
	free(E.sig);
	E.sig = s;
	E.n = n;
	return n;
}

int bv_create(const char *cfg)
{
	char line[2048], sigs[2048] = "";
	FILE *fp = cfg && *cfg ? fopen(cfg, "r") : NULL;
	int r = 0;
	if (!fp) return 0;
	pthread_mutex_lock(&mu);
	free(E.sig);
	memset(&E, 0, sizeof E);
	E.bsl = 1;
	while (fgets(line, sizeof line, fp)) {
		line[strcspn(line, "\r\n")] = 0;
		if (!strncmp(line, "SIGNATURES=", 11)) snprintf(sigs, sizeof sigs, "%s", line + 11);
		else if (!strncmp(line, "BASE_SECURITY=", 14)) E.bsl = parse_decimal(line + 14);
	}
	fclose(fp);
	const char *slash = strrchr(cfg, '/'); /* the configuration's folder is the working folder */
	snprintf(E.dir, sizeof E.dir, "%.*s", slash ? (int)(slash - cfg) : 1, slash ? cfg : ".");
	if (E.bsl > 0 && load_locked(sigs) >= 0) r = E.up = 1;
	pthread_mutex_unlock(&mu);
	return r;
}

void bv_destroy(void)
{
	pthread_mutex_lock(&mu);
	free(E.sig);
	memset(&E, 0, sizeof E);
	pthread_mutex_unlock(&mu);
}

int bv_num_signatures(void)
{
	pthread_mutex_lock(&mu);
	int n = E.up ? E.n : 0;
	pthread_mutex_unlock(&mu);
	return n;
}

int bv_load_signatures(const char *path)
{
	pthread_mutex_lock(&mu);
	int r = E.up ? load_locked(path) : BV_ERR_NO_SIGNATURE;
	pthread_mutex_unlock(&mu);
	return r;
}

int bv_save_signatures(const char *path)
{
	pthread_mutex_lock(&mu);
	FILE *fp = E.up && path && *path ? fopen(path, "w") : NULL;
	int ok = fp != NULL, r = E.n;
	if (fp) {
		fprintf(fp, "# Signatures of the stand-in speaker-verification engine (stubs/biovox): "
			"frames and codewords, then reference distortion, mean, deviation and codewords as float bits\nsignatures %d\n", E.n);
		for (int i = 0; i < E.n; i++) {
			Sig *g = &E.sig[i];
			ok = ok && fprintf(fp, "signature %d %d\n", g->frames, g->nk) > 0 && put_floats(fp, &g->ref, 1)
				&& put_floats(fp, g->mean, DIM) && put_floats(fp, g->sd, DIM);
			for (int k = 0; k < g->nk; k++) ok = ok && put_floats(fp, g->cb[k], NCEP);
		}
		ok = fclose(fp) == 0 && ok;
	}
	pthread_mutex_unlock(&mu);
	return ok ? r : BV_ERR_FILE;
}

int bv_delete_signature(int id)
{
	pthread_mutex_lock(&mu);
	int r = BV_ERR_NO_SIGNATURE;
	if (E.up && id >= 1 && id <= E.n) {
		memmove(&E.sig[id - 1], &E.sig[id], (E.n - id) * sizeof *E.sig);
		r = --E.n;
	}
	pthread_mutex_unlock(&mu);
	return r;
}

/* Makes a signature from f's frames and writes them to VU.sign.feat.temp. */
static void sign(Feats *f, int err, int creation, float out[2])
{
	char path[1100];
	Sig *g = malloc(sizeof *g);
	out[0] = err; out[1] = 0;
	if (err == 0 && f->n < MIN_VOICED_SIGN) err = out[0] = BV_ERR_LITTLE_VOICE;
	if (!err && !g) err = out[0] = BV_ERR_FILE;
	if (!err && (out[0] = train(f, g)) == 0) {
		pthread_mutex_lock(&mu);
		snprintf(path, sizeof path, "%s/%s", E.dir, SIGN_FEATS);
		if (!E.up) out[0] = BV_ERR_NO_SIGNATURE;
		else if ((out[0] = write_feats(path, f)) == 0 && (out[0] = store_sig(g, creation)) == 0) out[1] = 1;
		pthread_mutex_unlock(&mu);
	}
	free(g);
	free(f->v);
}

void bv_signature_from_samples(const short *s, int n, int creation, float out[2])
{
	Feats f;
	if (!E.up) { out[0] = BV_ERR_NO_SIGNATURE; out[1] = 0; return; }
	sign(&f, extract(s, n, &f), creation, out);
}

void bv_signature_from_list(const char *fileids, int creation, float out[2])
{
	Feats f = { NULL, 0 };
	char line[2048];
	int err = 0;
	FILE *fp = fileids ? fopen(fileids, "r") : NULL;
	if (!E.up) { out[0] = BV_ERR_NO_SIGNATURE; out[1] = 0; if (fp) fclose(fp); return; }
	if (!fp) err = BV_ERR_FILE;
	while (fp && !err && fgets(line, sizeof line, fp)) {
		line[strcspn(line, "\r\n")] = 0;
		if (*line) err = read_feats(line, &f);
	}
	if (fp) fclose(fp);
	sign(&f, err, creation, out);
}

void bv_verify_samples(const short *s, int n, int id, int reuse_feats, float out[2])
{
	Feats f = { NULL, 0 };
	char path[1100];
	out[0] = BV_ERR_NO_SIGNATURE; out[1] = 0;
	pthread_mutex_lock(&mu);
	if (E.up && id >= 1 && id <= E.n) {
		snprintf(path, sizeof path, "%s/%s", E.dir, ACUM_FEATS);
		/* Calibration's repeated checks (reuse_feats) may come without samples: then the
		 * features the first check wrote are used. */
		int err = reuse_feats && (!s || n == 0) ? read_feats(path, &f) : extract(s, n, &f);
		if (err == 0 && f.n < MIN_VOICED_VERIFY) err = BV_ERR_LITTLE_VOICE;
		out[0] = err;
		if (err == 0) {
			verify(&f, &E.sig[id - 1], out);
			write_feats(path, &f);
		}
	}
	pthread_mutex_unlock(&mu);
	free(f.v);
}

void bv_verify_file(const char *feat_path, int id, float out[2])
{
	Feats f = { NULL, 0 };
	out[0] = BV_ERR_NO_SIGNATURE; out[1] = 0;
	pthread_mutex_lock(&mu);
	if (E.up && id >= 1 && id <= E.n) {
		int err = feat_path ? read_feats(feat_path, &f) : BV_ERR_FILE;
		if (err == 0 && f.n < MIN_VOICED_VERIFY) err = BV_ERR_LITTLE_VOICE;
		out[0] = err;
		if (err == 0) verify(&f, &E.sig[id - 1], out);
	}
	pthread_mutex_unlock(&mu);
	free(f.v);
}

/* Grows with the voiced seconds behind the signature: 10 s give 0.49, 30 s 0.86. */
float bv_signature_quality(int id)
{
	pthread_mutex_lock(&mu);
	float q = E.up && id >= 1 && id <= E.n ? 1 - expf(-E.sig[id - 1].frames / 1500.0f) : BV_ERR_NO_SIGNATURE;
	pthread_mutex_unlock(&mu);
	return q;
}

void bv_set_security_level(int l) { level = l < 0 ? 0 : l > 100 ? 100 : l; }
int bv_security_level(void) { return level; }
int bv_max_security_level(void) { return 100; }

int bv_preprocess(const short *s, int n)
{
	Feats f;
	extract(s, n, &f);
	free(f.v);
	pthread_mutex_lock(&mu);
	int r = (int)(pre_frames += f.n);
	pthread_mutex_unlock(&mu);
	return r;
}

void bv_clean_preprocess(void)
{
	pthread_mutex_lock(&mu);
	pre_frames = 0;
	pthread_mutex_unlock(&mu);
}
