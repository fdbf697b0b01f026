/*
 * Native side of com.elmero.kids.JniBitmap. The pixels are read and written through the
 * Bitmap's own Java methods (getWidth, getHeight, getPixels, setPixels), so any Bitmap works.
 */
#include <jni.h>
#include <stdlib.h>

/* Each of the four ARGB channels of color differs from start's by at most tolerance. */
static int within(jint color, jint start, jint tolerance)
{
    int shift;
    for (shift = 0; shift < 32; shift += 8) {
        int d = (int) (((unsigned int) color >> shift) & 0xFF) - (int) (((unsigned int) start >> shift) & 0xFF);
        if (d > tolerance || d < -tolerance) {
            return 0;
        }
    }
    return 1;
}

/*
 * Paints newColor over the 4-connected area around (x, y) whose pixels are within tolerance
 * of the colour at (x, y); 0 takes that exact colour only. An explicit stack of pixel indices
 * replaces recursion, and each pixel is pushed at most once, so the stack needs width * height.
 */
JNIEXPORT void JNICALL Java_com_elmero_kids_JniBitmap_floodFill(JNIEnv *env, jclass clazz,
        jobject bitmap, jint x, jint y, jint newColor, jint tolerance)
{
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jmethodID getWidth = (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I");
    jmethodID getPixels = (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V");
    jmethodID setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
    jint w;
    jint h;
    jintArray array;
    jint *pixels;
    unsigned char *pushed;
    jint *stack;
    jint top = 0;
    jint start;

    (void) clazz;
    w = (*env)->CallIntMethod(env, bitmap, getWidth);
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    h = (*env)->CallIntMethod(env, bitmap, getHeight);
    if ((*env)->ExceptionCheck(env) || x < 0 || y < 0 || x >= w || y >= h) {
        return;
    }
    array = (*env)->NewIntArray(env, w * h);
    (*env)->CallVoidMethod(env, bitmap, getPixels, array, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    pixels = (*env)->GetIntArrayElements(env, array, NULL);
    pushed = calloc((size_t) w * h, 1);
    stack = malloc(sizeof(jint) * (size_t) w * h);
    start = pixels[y * w + x];

    stack[top++] = y * w + x;
    pushed[y * w + x] = 1;
    while (top > 0) {
        jint p = stack[--top];
        jint px = p % w;
        jint py = p / w;
        pixels[p] = newColor;
        /* Unpushed pixels still hold their first colour, so painted ones are never compared. */
        if (px > 0 && !pushed[p - 1] && within(pixels[p - 1], start, tolerance)) {
            pushed[p - 1] = 1;
            stack[top++] = p - 1;
        }
        if (px < w - 1 && !pushed[p + 1] && within(pixels[p + 1], start, tolerance)) {
            pushed[p + 1] = 1;
            stack[top++] = p + 1;
        }
        if (py > 0 && !pushed[p - w] && within(pixels[p - w], start, tolerance)) {
            pushed[p - w] = 1;
            stack[top++] = p - w;
        }
        if (py < h - 1 && !pushed[p + w] && within(pixels[p + w], start, tolerance)) {
            pushed[p + w] = 1;
            stack[top++] = p + w;
        }
    }
    free(stack);
    free(pushed);

    (*env)->ReleaseIntArrayElements(env, array, pixels, 0);
    (*env)->CallVoidMethod(env, bitmap, setPixels, array, 0, w, 0, 0, w, h);
}
