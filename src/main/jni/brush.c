/* Path (brush) tools of util.Native: dabs are placed along a PathMeasure from a start offset,
 * the touched area of the layer is read once, painted in premultiplied floats and written once. */
#include "rp2.h"

typedef struct { float x, y, r, a, c, s, sx, sy; int l, t, rt, b; } Dab;

typedef struct {
	double J, R, minR, jR, A, minA, jA, rot, jRot, interval, flat;
	int lock, soft, sq, margin, smudge;
	const jbyte *map; int mw, mh;
} Brush;

typedef struct {
	Dab *d; int n, bw, bh;
	int box[4];     /* changed area */
	int x, y, w, h; /* loaded region */
	jint *px; float *f;
} Stroke;

static unsigned int seed = 2463534242u;
static double rnd(void) { return xorshift(&seed) / 4294967296.0; }

static int pos_tan(JNIEnv *env, jobject pm, jmethodID m, jfloatArray a, jfloatArray t, float d, float *out) {
	jboolean ok = (*env)->CallBooleanMethod(env, pm, m, d, a, t);
	if ((*env)->ExceptionCheck(env) || !ok) return 0;
	(*env)->GetFloatArrayRegion(env, a, 0, 2, out);
	(*env)->GetFloatArrayRegion(env, t, 0, 2, out + 2);
	return 1;
}

/* Places the dabs from max(0,length) to the path's end and loads the region they touch.
 * Returns the offset of the next due dab. */
static float collect(JNIEnv *env, jobject bmp, jobject pm, float length, float p0, float p1, const Brush *b, Stroke *st) {
	memset(st, 0, sizeof *st);
	float s = length > 0 ? length : 0, L, pos = s;
	int cap = 0, m = 0;
	if ((*env)->ExceptionCheck(env)) return length;
	st->bw = bmp_width(env, bmp);
	st->bh = bmp_height(env, bmp);
	if (st->bw <= 0 || st->bh <= 0 || pm == NULL) return length;
	jclass c = (*env)->GetObjectClass(env, pm);
	jmethodID mL = (*env)->GetMethodID(env, c, "getLength", "()F");
	jmethodID mP = (*env)->GetMethodID(env, c, "getPosTan", "(F[F[F)Z");
	(*env)->DeleteLocalRef(env, c);
	if (mL == NULL || mP == NULL) return length;
	L = (*env)->CallFloatMethod(env, pm, mL);
	if ((*env)->ExceptionCheck(env)) return length;
	jfloatArray fa = (*env)->NewFloatArray(env, 2), ft = (*env)->NewFloatArray(env, 2);
	if (fa == NULL || ft == NULL) return length;
	st->box[0] = st->bw; st->box[1] = st->bh;
	while (pos <= L) {
		float xy[4], q[4];
		if (!pos_tan(env, pm, mP, fa, ft, pos, xy)) break;
		double t = L > s ? (pos - s) / (L - s) : 1, p = p0 + (p1 - p0) * t;
		double rp = b->R * (b->minR + (1 - b->minR) * p), step = b->interval * rp;
		if (step < 0.5) step = 0.5;
		Dab d;
		d.r = (float)(rp * (1 - b->jR * rnd()));
		if (d.r < 0.5f) d.r = 0.5f;
		d.a = (float)clampd(b->A * (b->minA + (1 - b->minA) * p) * (1 - b->jA * rnd()), 0, 1);
		double th = b->rot + b->jRot * (2 * rnd() - 1) + (b->lock ? atan2(xy[3], xy[2]) : 0);
		double jr = b->J * sqrt(rnd()), ja = 2 * M_PI * rnd();
		d.c = (float)cos(th); d.s = (float)sin(th);
		d.x = (float)(xy[0] + jr * cos(ja)); d.y = (float)(xy[1] + jr * sin(ja));
		d.sx = d.sy = 0;
		if (b->smudge) {
			if (pos - step < 0 || !pos_tan(env, pm, mP, fa, ft, (float)(pos - step), q)) d.a = 0;
			else { d.sx = d.x - q[0]; d.sy = d.y - q[1]; }
			if ((*env)->ExceptionCheck(env)) break;
		}
		double half = (b->sq ? d.r * 1.4143 : d.r) + 1;
		d.l = clampi((int)floor(d.x - half), 0, st->bw); d.rt = clampi((int)ceil(d.x + half), 0, st->bw);
		d.t = clampi((int)floor(d.y - half), 0, st->bh); d.b = clampi((int)ceil(d.y + half), 0, st->bh);
		pos += (float)step;
		if (d.a <= 0 || d.l >= d.rt || d.t >= d.b) continue;
		if (st->n == cap) {
			Dab *nd = realloc(st->d, (cap = cap * 2 + 16) * sizeof(Dab));
			if (nd == NULL) break;
			st->d = nd;
		}
		st->d[st->n++] = d;
		int dm = b->margin + (int)ceil(fabsf(d.sx) + fabsf(d.sy));
		if (dm > m) m = dm;
		if (d.l < st->box[0]) st->box[0] = d.l;
		if (d.t < st->box[1]) st->box[1] = d.t;
		if (d.rt > st->box[2]) st->box[2] = d.rt;
		if (d.b > st->box[3]) st->box[3] = d.b;
	}
	(*env)->DeleteLocalRef(env, fa);
	(*env)->DeleteLocalRef(env, ft);
	if ((*env)->ExceptionCheck(env) || st->n == 0) { st->n = 0; return pos; }
	st->x = clampi(st->box[0] - m, 0, st->bw); st->y = clampi(st->box[1] - m, 0, st->bh);
	st->w = clampi(st->box[2] + m, 0, st->bw) - st->x; st->h = clampi(st->box[3] + m, 0, st->bh) - st->y;
	st->px = malloc((size_t)st->w * st->h * sizeof(jint));
	st->f = malloc((size_t)st->w * st->h * 4 * sizeof(float));
	if (st->px == NULL || st->f == NULL || bmp_get(env, bmp, st->px, st->x, st->y, st->w, st->h)) { st->n = 0; return pos; }
	for (int i = 0; i < st->w * st->h; i++) {
		unsigned int v = (unsigned int)st->px[i];
		float a = A_(v) / 255.f, *q = st->f + 4 * i;
		q[0] = a; q[1] = R_(v) / 255.f * a; q[2] = G_(v) / 255.f * a; q[3] = B_(v) / 255.f * a;
	}
	return pos;
}

/* Writes the changed area back and reports it; frees the stroke. */
static void finish(JNIEnv *env, jobject bmp, Stroke *st, jintArray rect) {
	int empty[4] = {0, 0, 0, 0}, *box = empty;
	if (st->n > 0 && !(*env)->ExceptionCheck(env)) {
		for (int y = st->box[1]; y < st->box[3]; y++)
			for (int x = st->box[0]; x < st->box[2]; x++) {
				int i = (y - st->y) * st->w + x - st->x, a = to255(st->f[4 * i] * 255);
				float *q = st->f + 4 * i, k = 255 / q[0];
				st->px[i] = a == 0 ? 0 : ARGB(a, to255(q[1] * k), to255(q[2] * k), to255(q[3] * k));
			}
		if (bmp_set(env, bmp, st->px, st->x, st->y, st->w, st->h) == 0) box = st->box;
	}
	if (rect != NULL && !(*env)->ExceptionCheck(env) && (*env)->GetArrayLength(env, rect) >= 4)
		(*env)->SetIntArrayRegion(env, rect, 0, 4, box);
	free(st->d); free(st->px); free(st->f);
}

static float *at(Stroke *st, int x, int y) { return st->f + 4 * ((y - st->y) * st->w + x - st->x); }

/* Tip-space coordinates of the centre of pixel (x,y). */
static void tip_uv(const Dab *d, const Brush *b, int x, int y, double *u, double *v) {
	double dx = x + 0.5 - d->x, dy = y + 0.5 - d->y;
	*u = dx * d->c + dy * d->s;
	*v = (-dx * d->s + dy * d->c) / (1 - b->flat);
}

static float cover(const Dab *d, const Brush *b, int x, int y) {
	double u, v;
	tip_uv(d, b, x, y, &u, &v);
	if (b->map != NULL) {
		double sc = 2 * d->r / (b->mw > b->mh ? b->mw : b->mh);
		int tx = (int)floor(u / sc + b->mw * 0.5), ty = (int)floor(v / sc + b->mh * 0.5);
		if (tx < 0 || ty < 0 || tx >= b->mw || ty >= b->mh) return 0;
		return (float)clampd(b->map[ty * b->mw + tx] / 127.0, 0, 1);
	}
	double dd = sqrt(u * u + v * v) / d->r;
	return (float)(b->soft <= 0 ? clampd(d->r * (1 - dd) + 0.5, 0, 1) : clampd((1 - dd) * 3 / b->soft, 0, 1));
}

/* Composites premultiplied colour C (alpha C[0]) scaled by al onto q: 0 over, 1 erase, 2 atop. */
static void blend(float *q, const float *C, float al, int mode) {
	float sa = al * C[0];
	if (mode == 1) { for (int k = 0; k < 4; k++) q[k] *= 1 - sa; return; }
	for (int k = 1; k < 4; k++) q[k] = al * C[k] * (mode == 2 ? q[0] : 1) + q[k] * (1 - sa);
	if (mode != 2) q[0] = sa + q[0] * (1 - sa);
}

static void lerp4(float *q, const float *t, float w) { for (int k = 0; k < 4; k++) q[k] += (t[k] - q[k]) * w; }

static void opaque(jint color, float *C) { C[0] = 1; C[1] = R_(color) / 255.f; C[2] = G_(color) / 255.f; C[3] = B_(color) / 255.f; }

static void spot_brush(Brush *b, double J, int R, double minR, double jR, double A, double minA, double jA,
		double rot, double jRot, jboolean lock, double interval, double flat) {
	memset(b, 0, sizeof *b);
	b->J = J; b->R = R; b->minR = minR; b->jR = jR; b->A = A; b->minA = minA; b->jA = jA;
	b->rot = rot; b->jRot = jRot; b->lock = lock; b->interval = interval; b->flat = clampd(flat, 0, 0.99);
}

static void simple_brush(Brush *b, int R, double interval, double A, int fixR, int fixA, int soft) {
	spot_brush(b, 0, R, fixR ? 1 : 0, 0, A, fixA ? 1 : 0, 0, 0, 0, 0, interval, 0);
	b->soft = clampi(soft, 0, 3);
}

static const jbyte *get_map(JNIEnv *env, jbyteArray map, Brush *b, int mw, int mh) {
	if (map == NULL || mw <= 0 || mh <= 0 || (*env)->GetArrayLength(env, map) < mw * mh) return NULL;
	b->mw = mw; b->mh = mh; b->sq = 1;
	return b->map = (*env)->GetByteArrayElements(env, map, NULL);
}

static jfloat spot(JNIEnv *env, jobject bmp, jobject pm, jfloat length, jfloat p0, jfloat p1, Brush *b,
		int mode, jint color, int soft, jbyteArray map, int mw, int mh, jintArray rect, jintArray snap) {
	Stroke st;
	float C[4], S[4];
	jint *row = NULL;
	b->soft = clampi(soft, 0, 3);
	get_map(env, map, b, mw, mh);
	float next = collect(env, bmp, pm, length, p0, p1, b, &st);
	opaque(color, C);
	if (snap != NULL && st.n > 0 && (*env)->GetArrayLength(env, snap) >= st.bw * st.bh && (row = malloc((size_t)st.w * st.h * sizeof(jint))) != NULL)
		for (int y = 0; y < st.h; y++)
			(*env)->GetIntArrayRegion(env, snap, (st.y + y) * st.bw + st.x, st.w, row + y * st.w);
	for (int i = 0; i < st.n; i++) {
		Dab *d = st.d + i;
		for (int y = d->t; y < d->b; y++)
			for (int x = d->l; x < d->rt; x++) {
				float w = cover(d, b, x, y), *q = at(&st, x, y);
				if (w <= 0) continue;
				if (row == NULL) { blend(q, C, d->a * w, mode); continue; }
				unsigned int v = (unsigned int)row[(y - st.y) * st.w + x - st.x];
				float sa = A_(v) / 255.f, o[4] = {sa, R_(v) / 255.f * sa, G_(v) / 255.f * sa, B_(v) / 255.f * sa}, dc = 0, dn = 0;
				memcpy(S, o, sizeof S);
				blend(S, C, d->a * w, mode);
				for (int k = 0; k < 4; k++) { dc += (q[k] - o[k]) * (q[k] - o[k]); dn += (S[k] - o[k]) * (S[k] - o[k]); }
				if (dn > dc) memcpy(q, S, sizeof S);
			}
	}
	free(row);
	finish(env, bmp, &st, rect);
	if (b->map != NULL) (*env)->ReleaseByteArrayElements(env, map, (jbyte *)b->map, JNI_ABORT);
	return next;
}

JNIEXPORT jfloat JNICALL Java_util_Native_SpotPath2(JNIEnv *env, jclass cls, jobject bmp, jobject pm, jfloat length,
		jfloat p0, jfloat p1, jdouble J, jint R, jdouble minR, jdouble jR, jdouble A, jdouble minA, jdouble jA,
		jdouble rot, jdouble jRot, jboolean lock, jdouble interval, jint mode, jint color, jint soft,
		jbyteArray map, jint mw, jint mh, jdouble flat, jintArray rect) {
	Brush b;
	spot_brush(&b, J, R, minR, jR, A, minA, jA, rot, jRot, lock, interval, flat);
	return spot(env, bmp, pm, length, p0, p1, &b, mode, color, soft, map, mw, mh, rect, NULL);
}

JNIEXPORT jfloat JNICALL Java_util_Native_SrSpotPath(JNIEnv *env, jclass cls, jobject bmp, jobject pm, jfloat length,
		jfloat p0, jfloat p1, jdouble J, jint R, jdouble minR, jdouble jR, jdouble A, jdouble minA, jdouble jA,
		jdouble rot, jdouble jRot, jboolean lock, jdouble interval, jint mode, jint color, jint soft,
		jbyteArray map, jint mw, jint mh, jdouble flat, jintArray rect, jintArray snap) {
	Brush b;
	spot_brush(&b, J, R, minR, jR, A, minA, jA, rot, jRot, lock, interval, flat);
	return spot(env, bmp, pm, length, p0, p1, &b, mode, color, soft, map, mw, mh, rect, snap);
}

JNIEXPORT jfloat JNICALL Java_util_Native_BitmapSpot(JNIEnv *env, jclass cls, jobject bmp, jobject pm, jfloat length,
		jfloat p0, jfloat p1, jdouble J, jint R, jdouble minR, jdouble jR, jdouble A, jdouble minA, jdouble jA,
		jdouble rot, jdouble jRot, jboolean lock, jdouble interval, jobject tip, jboolean random, jdouble flat,
		jboolean lockAlpha, jintArray rect) {
	Brush b;
	Stroke st;
	int tw = bmp_width(env, tip), th = bmp_height(env, tip);
	jint *tp = tw > 0 && th > 0 ? malloc((size_t)tw * th * sizeof(jint)) : NULL;
	if (tp != NULL && bmp_get(env, tip, tp, 0, 0, tw, th)) { free(tp); tp = NULL; }
	spot_brush(&b, J, R, minR, jR, tp == NULL ? 0 : A, minA, jA, rot, jRot, lock, interval, flat);
	b.sq = 1;
	float next = collect(env, bmp, pm, length, p0, p1, &b, &st);
	for (int i = 0; i < st.n; i++) {
		Dab *d = st.d + i;
		double sc = 2 * d->r / (tw > th ? tw : th), u, v;
		for (int y = d->t; y < d->b; y++)
			for (int x = d->l; x < d->rt; x++) {
				tip_uv(d, &b, x, y, &u, &v);
				int tx = (int)floor(u / sc + tw * 0.5), ty = (int)floor(v / sc + th * 0.5);
				if (tx < 0 || ty < 0 || tx >= tw || ty >= th) continue;
				unsigned int c = (unsigned int)tp[ty * tw + tx];
				float ta = A_(c) / 255.f, C[4] = {ta, R_(c) / 255.f * ta, G_(c) / 255.f * ta, B_(c) / 255.f * ta};
				blend(at(&st, x, y), C, d->a, lockAlpha ? 2 : 0);
			}
	}
	free(tp);
	finish(env, bmp, &st, rect);
	return next;
}

/* Copies the dab's box grown by m (clamped to the loaded region) for reading before the dab. */
static float *grab(Stroke *st, const Dab *d, int m, int *r) {
	r[0] = clampi(d->l - m, st->x, st->x + st->w); r[1] = clampi(d->t - m, st->y, st->y + st->h);
	r[2] = clampi(d->rt + m, st->x, st->x + st->w) - r[0]; r[3] = clampi(d->b + m, st->y, st->y + st->h) - r[1];
	float *t = malloc((size_t)r[2] * r[3] * 4 * sizeof(float));
	if (t != NULL)
		for (int y = 0; y < r[3]; y++) memcpy(t + 4 * y * r[2], at(st, r[0], r[1] + y), 4 * r[2] * sizeof(float));
	return t;
}

static const float *tat(const float *t, const int *r, int x, int y) {
	return t + 4 * (clampi(y - r[1], 0, r[3] - 1) * r[2] + clampi(x - r[0], 0, r[2] - 1));
}

JNIEXPORT jfloat JNICALL Java_util_Native_BlurPath(JNIEnv *env, jclass cls, jobject bmp, jobject pm, jfloat length,
		jfloat p0, jfloat p1, jint R, jdouble interval, jdouble A, jboolean fixR, jboolean fixA, jint soft, jintArray rect) {
	Brush b;
	Stroke st;
	simple_brush(&b, R, interval, A, fixR, fixA, soft);
	b.margin = 1;
	float next = collect(env, bmp, pm, length, p0, p1, &b, &st);
	for (int i = 0; i < st.n; i++) {
		Dab *d = st.d + i;
		int r[4];
		float *t = grab(&st, d, 1, r);
		if (t == NULL) break;
		for (int y = d->t; y < d->b; y++)
			for (int x = d->l; x < d->rt; x++) {
				float w = cover(d, &b, x, y), m[4] = {0, 0, 0, 0};
				if (w <= 0) continue;
				for (int j = -1; j <= 1; j++)
					for (int k = -1; k <= 1; k++) {
						const float *s = tat(t, r, x + k, y + j);
						for (int c = 0; c < 4; c++) m[c] += s[c] / 9;
					}
				lerp4(at(&st, x, y), m, d->a * w);
			}
		free(t);
	}
	finish(env, bmp, &st, rect);
	return next;
}

JNIEXPORT jfloat JNICALL Java_util_Native_SmudgePath(JNIEnv *env, jclass cls, jobject bmp, jobject pm, jfloat length,
		jfloat p0, jfloat p1, jint R, jdouble interval, jdouble A, jboolean fixA, jint soft, jintArray rect) {
	Brush b;
	Stroke st;
	simple_brush(&b, R, interval, A, 1, fixA, soft);
	b.smudge = 1;
	b.margin = 2;
	float next = collect(env, bmp, pm, length, p0, p1, &b, &st);
	for (int i = 0; i < st.n; i++) {
		Dab *d = st.d + i;
		int r[4];
		float *t = grab(&st, d, 2 + (int)ceil(fabsf(d->sx) + fabsf(d->sy)), r);
		if (t == NULL) break;
		for (int y = d->t; y < d->b; y++)
			for (int x = d->l; x < d->rt; x++) {
				float w = cover(d, &b, x, y), m[4];
				if (w <= 0) continue;
				float fx = x - d->sx, fy = y - d->sy, ax = fx - floorf(fx), ay = fy - floorf(fy);
				int ix = (int)floorf(fx), iy = (int)floorf(fy);
				const float *s00 = tat(t, r, ix, iy), *s10 = tat(t, r, ix + 1, iy), *s01 = tat(t, r, ix, iy + 1), *s11 = tat(t, r, ix + 1, iy + 1);
				for (int c = 0; c < 4; c++)
					m[c] = (s00[c] * (1 - ax) + s10[c] * ax) * (1 - ay) + (s01[c] * (1 - ax) + s11[c] * ax) * ay;
				lerp4(at(&st, x, y), m, d->a * w);
			}
		free(t);
	}
	finish(env, bmp, &st, rect);
	return next;
}

JNIEXPORT jfloat JNICALL Java_util_Native_BlendPath2(JNIEnv *env, jclass cls, jobject bmp, jobject pm, jfloat length,
		jfloat p0, jfloat p1, jdouble J, jint R, jdouble minR, jdouble jR, jdouble A, jdouble minA, jdouble jA,
		jdouble rot, jdouble jRot, jboolean lock, jdouble interval, jint color, jint soft, jbyteArray map, jint mw,
		jint mh, jdouble flat, jfloat red, jfloat green, jint n, jfloat N, jint start, jintArray rect, jobject ret) {
	Brush b;
	Stroke st;
	float C[4], S[4];
	unsigned int sc = (unsigned int)start;
	spot_brush(&b, J, R, minR, jR, A, minA, jA, rot, jRot, lock, interval, flat);
	b.soft = clampi(soft, 0, 3);
	get_map(env, map, &b, mw, mh);
	float next = collect(env, bmp, pm, length, p0, p1, &b, &st);
	opaque(color, C);
	S[0] = A_(sc) / 255.f; S[1] = B_(sc) / 255.f; S[2] = G_(sc) / 255.f; S[3] = R_(sc) / 255.f;
	for (int i = 0; i < st.n; i++, n++) {
		Dab *d = st.d + i;
		float L[4] = {0, 0, 0, 0}, P[4], sw = 0, ws = N > 0 ? fmaxf(0, 1 - n / N) : 0;
		for (int y = d->t; y < d->b; y++)
			for (int x = d->l; x < d->rt; x++) {
				float w = cover(d, &b, x, y), *q = at(&st, x, y);
				for (int k = 0; k < 4; k++) L[k] += q[k] * w;
				sw += w;
			}
		for (int k = 0; k < 4; k++) P[k] = red * (C[k] + (S[k] - C[k]) * ws) + (1 - red) * (sw > 0 ? L[k] / sw : 0);
		for (int y = d->t; y < d->b; y++)
			for (int x = d->l; x < d->rt; x++) {
				float w = cover(d, &b, x, y);
				if (w > 0) blend(at(&st, x, y), P, d->a * w * green, 0);
			}
	}
	finish(env, bmp, &st, rect);
	if (b.map != NULL) (*env)->ReleaseByteArrayElements(env, map, (jbyte *)b.map, JNI_ABORT);
	if (ret != NULL && !(*env)->ExceptionCheck(env)) {
		jclass c = (*env)->GetObjectClass(env, ret);
		jmethodID si = (*env)->GetMethodID(env, c, "setIntValue", "(I)V"), sf = (*env)->GetMethodID(env, c, "setFloatValue", "(F)V");
		(*env)->DeleteLocalRef(env, c);
		if (si != NULL && sf != NULL) {
			(*env)->CallVoidMethod(env, ret, si, n);
			if (!(*env)->ExceptionCheck(env)) (*env)->CallVoidMethod(env, ret, sf, next);
		}
	}
	return next;
}

JNIEXPORT jfloat JNICALL Java_util_Native_ColorMatrixPath(JNIEnv *env, jclass cls, jobject bmp, jobject pm, jfloat length,
		jfloat p0, jfloat p1, jint R, jdouble interval, jdouble A, jboolean fixR, jboolean fixA, jint soft,
		jfloatArray matrix, jintArray rect) {
	Brush b;
	Stroke st;
	float mx[20];
	int ok = matrix != NULL && (*env)->GetArrayLength(env, matrix) >= 20;
	if (ok) (*env)->GetFloatArrayRegion(env, matrix, 0, 20, mx);
	simple_brush(&b, R, interval, ok ? A : 0, fixR, fixA, soft);
	float next = collect(env, bmp, pm, length, p0, p1, &b, &st);
	for (int i = 0; i < st.n; i++) {
		Dab *d = st.d + i;
		for (int y = d->t; y < d->b; y++)
			for (int x = d->l; x < d->rt; x++) {
				float w = cover(d, &b, x, y), *q = at(&st, x, y), s[4], m[4];
				if (w <= 0) continue;
				s[0] = q[0] * 255;
				for (int k = 1; k < 4; k++) s[k] = q[0] > 0 ? q[k] / q[0] * 255 : 0;
				for (int k = 0; k < 4; k++) {
					const float *row = mx + 5 * (k == 0 ? 3 : k - 1);
					m[k] = (float)clampd(row[0] * s[1] + row[1] * s[2] + row[2] * s[3] + row[3] * s[0] + row[4], 0, 255) / 255;
				}
				for (int k = 1; k < 4; k++) m[k] *= m[0];
				lerp4(q, m, d->a * w);
			}
	}
	finish(env, bmp, &st, rect);
	return next;
}
