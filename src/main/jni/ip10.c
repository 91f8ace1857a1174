/*
 * ip10: the face-correction library behind ZoomImagesActivity.make / reMake.
 *
 * A photo is 390x390 ARGB pixels, row-major. Each corrected version applies one set of five
 * strengths to the photo's own pixels: skin smoothing (a small blur blended back), brightness,
 * contrast, saturation and colour warmth. A strength is kept as a whole number from 0 to 1000 (its
 * place within that correction's range), so the saved sets read back the same on every machine.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SIZE 390
#define PIXELS (SIZE * SIZE)
#define IMAGES 6
#define STRENGTHS 5
#define STEP 60
#define BLUR_RADIUS 2
#define SETS_FILE "ip10_sets.txt"

enum { SMOOTHING, BRIGHTNESS, CONTRAST, SATURATION, WARMTH };

/* The range each strength from 0 to 1000 spans. */
static const float LOW[STRENGTHS] = { 0.0f, -40.0f, 0.75f, 0.6f, -30.0f };
static const float HIGH[STRENGTHS] = { 0.9f, 40.0f, 1.35f, 1.5f, 30.0f };

/* The first six sets, spread so the versions differ visibly. */
static const int FIRST_SETS[IMAGES][STRENGTHS] = {
    { 500, 600, 550, 550, 550 },
    { 800, 700, 500, 450, 650 },
    { 300, 450, 700, 700, 500 },
    { 650, 800, 400, 600, 800 },
    { 900, 550, 600, 350, 350 },
    { 150, 650, 800, 800, 700 },
};

static float value_of(int set[STRENGTHS], int k) {
    return LOW[k] + (HIGH[k] - LOW[k]) * (float) set[k] / 1000.0f;
}

static int clamp_byte(float v) {
    return v < 0.0f ? 0 : v > 255.0f ? 255 : (int) (v + 0.5f);
}

/* Box blur of one channel (shift 16, 8 or 0) over a (2r+1) square, clipped at the borders. */
static void blur_channel(const jint *src, float *dst, int shift) {
    static float sums[(SIZE + 1) * (SIZE + 1)];
    for (int y = 0; y <= SIZE; y++) {
        for (int x = 0; x <= SIZE; x++) {
            if (x == 0 || y == 0) {
                sums[y * (SIZE + 1) + x] = 0.0f;
            } else {
                float c = (float) ((src[(y - 1) * SIZE + x - 1] >> shift) & 0xFF);
                sums[y * (SIZE + 1) + x] = c + sums[(y - 1) * (SIZE + 1) + x]
                        + sums[y * (SIZE + 1) + x - 1] - sums[(y - 1) * (SIZE + 1) + x - 1];
            }
        }
    }
    for (int y = 0; y < SIZE; y++) {
        int y0 = y - BLUR_RADIUS < 0 ? 0 : y - BLUR_RADIUS;
        int y1 = y + BLUR_RADIUS + 1 > SIZE ? SIZE : y + BLUR_RADIUS + 1;
        for (int x = 0; x < SIZE; x++) {
            int x0 = x - BLUR_RADIUS < 0 ? 0 : x - BLUR_RADIUS;
            int x1 = x + BLUR_RADIUS + 1 > SIZE ? SIZE : x + BLUR_RADIUS + 1;
            float sum = sums[y1 * (SIZE + 1) + x1] - sums[y0 * (SIZE + 1) + x1]
                    - sums[y1 * (SIZE + 1) + x0] + sums[y0 * (SIZE + 1) + x0];
            dst[y * SIZE + x] = sum / (float) ((x1 - x0) * (y1 - y0));
        }
    }
}

/* Renders the six sets from the photo into out (6 x PIXELS, opaque). */
static int render(const jint *photo, int sets[IMAGES][STRENGTHS], jint *out) {
    float *blur = malloc(sizeof(float) * PIXELS * 3);
    if (blur == NULL) {
        return 0;
    }
    blur_channel(photo, blur, 16);
    blur_channel(photo, blur + PIXELS, 8);
    blur_channel(photo, blur + 2 * PIXELS, 0);
    for (int i = 0; i < IMAGES; i++) {
        float smooth = value_of(sets[i], SMOOTHING);
        float bright = value_of(sets[i], BRIGHTNESS);
        float contrast = value_of(sets[i], CONTRAST);
        float saturation = value_of(sets[i], SATURATION);
        float warmth = value_of(sets[i], WARMTH);
        for (int p = 0; p < PIXELS; p++) {
            float c[3];
            for (int ch = 0; ch < 3; ch++) {
                float v = (float) ((photo[p] >> (16 - 8 * ch)) & 0xFF);
                v += smooth * (blur[ch * PIXELS + p] - v);
                c[ch] = (v + bright - 128.0f) * contrast + 128.0f;
            }
            float luma = 0.299f * c[0] + 0.587f * c[1] + 0.114f * c[2];
            int r = clamp_byte(luma + (c[0] - luma) * saturation + warmth);
            int g = clamp_byte(luma + (c[1] - luma) * saturation);
            int b = clamp_byte(luma + (c[2] - luma) * saturation - warmth);
            out[i * PIXELS + p] = (jint) (0xFF000000u | (unsigned) (r << 16) | (unsigned) (g << 8) | (unsigned) b);
        }
    }
    free(blur);
    return 1;
}

static void sets_path(JNIEnv *env, jstring path, char *buf, size_t size) {
    const char *dir = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(buf, size, "%s%s", dir, SETS_FILE);
    (*env)->ReleaseStringUTFChars(env, path, dir);
}

static int save_sets(const char *file, int sets[IMAGES][STRENGTHS]) {
    FILE *f = fopen(file, "w");
    if (f == NULL) {
        return 0;
    }
    for (int i = 0; i < IMAGES; i++) {
        fprintf(f, "%d %d %d %d %d\n", sets[i][0], sets[i][1], sets[i][2], sets[i][3], sets[i][4]);
    }
    return fclose(f) == 0;
}

static int load_sets(const char *file, int sets[IMAGES][STRENGTHS]) {
    FILE *f = fopen(file, "r");
    if (f == NULL) {
        return 0;
    }
    int ok = 1;
    for (int i = 0; i < IMAGES && ok; i++) {
        for (int k = 0; k < STRENGTHS && ok; k++) {
            ok = fscanf(f, "%d", &sets[i][k]) == 1 && sets[i][k] >= 0 && sets[i][k] <= 1000;
        }
    }
    fclose(f);
    return ok;
}

/* Renders the sets from the Java photo into a new Java array, or NULL. */
static jintArray render_to_java(JNIEnv *env, jintArray wb_pixels, int sets[IMAGES][STRENGTHS]) {
    if ((*env)->GetArrayLength(env, wb_pixels) < PIXELS) {
        return NULL;
    }
    jint *out = malloc(sizeof(jint) * PIXELS * IMAGES);
    jintArray result = NULL;
    if (out != NULL) {
        jint *photo = (*env)->GetIntArrayElements(env, wb_pixels, NULL);
        if (render(photo, sets, out)) {
            result = (*env)->NewIntArray(env, PIXELS * IMAGES);
            if (result != NULL) {
                (*env)->SetIntArrayRegion(env, result, 0, PIXELS * IMAGES, out);
            }
        }
        (*env)->ReleaseIntArrayElements(env, wb_pixels, photo, JNI_ABORT);
        free(out);
    }
    return result;
}

/* xorshift32: the same steps on every machine. */
static unsigned next_random(unsigned *state) {
    unsigned x = *state;
    x ^= x << 13;
    x ^= x >> 17;
    x ^= x << 5;
    *state = x;
    return x;
}

JNIEXPORT jintArray JNICALL Java_jp_zenradex_bestface_ZoomImagesActivity_make(
        JNIEnv *env, jobject thiz, jintArray wb_pixels, jstring path) {
    int sets[IMAGES][STRENGTHS];
    char file[4096];
    memcpy(sets, FIRST_SETS, sizeof(sets));
    sets_path(env, path, file, sizeof(file));
    save_sets(file, sets);
    return render_to_java(env, wb_pixels, sets);
}

JNIEXPORT jintArray JNICALL Java_jp_zenradex_bestface_ZoomImagesActivity_reMake(
        JNIEnv *env, jobject thiz, jint xp_pixels, jint yp_pixels, jintArray wb_pixels, jstring path) {
    int parents[IMAGES][STRENGTHS];
    int sets[IMAGES][STRENGTHS];
    char file[4096];
    if (xp_pixels < 1 || xp_pixels > IMAGES || yp_pixels < 1 || yp_pixels > IMAGES) {
        return NULL;
    }
    sets_path(env, path, file, sizeof(file));
    if (!load_sets(file, parents)) {
        return NULL;
    }
    int *x = parents[xp_pixels - 1];
    int *y = parents[yp_pixels - 1];
    /* Seeded from the saved sets and the choice, so one breeding gives one answer anywhere. */
    unsigned seed = 2166136261u ^ (unsigned) (xp_pixels * 7 + yp_pixels);
    for (int i = 0; i < IMAGES; i++) {
        for (int k = 0; k < STRENGTHS; k++) {
            seed = (seed ^ (unsigned) parents[i][k]) * 16777619u;
        }
    }
    if (seed == 0) {
        seed = 1;
    }
    for (int i = 0; i < IMAGES; i++) {
        for (int k = 0; k < STRENGTHS; k++) {
            unsigned pick = next_random(&seed) % 3;
            int v = pick == 0 ? x[k] : pick == 1 ? y[k] : (x[k] + y[k]) / 2;
            v += (int) (next_random(&seed) % (2 * STEP + 1)) - STEP;
            sets[i][k] = v < 0 ? 0 : v > 1000 ? 1000 : v;
        }
    }
    save_sets(file, sets);
    return render_to_java(env, wb_pixels, sets);
}
