/*
 * Stand-in for the BioVox speaker-verification engine, which can't be had here: the JNI layer
 * (libBioVoxWrapper.so) for es.mivelin.voiceunlock.jni.BioVoxWrapper, over the engine in
 * libBioVox_ndk.so (biovox_engine.c). It holds only the natives the app calls; identifySpeaker,
 * never called, is left out. See README.md.
 *
 * Arguments as BioVoxService passes them: the int after a sample array is the sampling rate
 * (16000), so the array's own length is the sample count; verifySpeaker's third argument names the
 * signature and its fourth is calibration's flag.
 */
#include <jni.h>

#include "biovox_engine.h"

#define FN(name) JNICALL Java_es_mivelin_voiceunlock_jni_BioVoxWrapper_##name

static jfloatArray pair(JNIEnv *env, const float r[2])
{
	jfloatArray a = (*env)->NewFloatArray(env, 2);
	if (a) (*env)->SetFloatArrayRegion(env, a, 0, 2, r);
	return a;
}

/* Runs body with a path string's UTF-8 bytes in var (NULL for a null string). */
#define WITH_PATH(jstr, var, body) do { \
		const char *var = (jstr) ? (*env)->GetStringUTFChars(env, (jstr), NULL) : NULL; \
		body; \
		if (var) (*env)->ReleaseStringUTFChars(env, (jstr), var); \
	} while (0)

/* Runs body with an array's samples in var and their count in n (NULL and 0 for null). */
#define WITH_SAMPLES(jarr, var, n, body) do { \
		jsize n = (jarr) ? (*env)->GetArrayLength(env, (jarr)) : 0; \
		jshort *var = (jarr) ? (*env)->GetShortArrayElements(env, (jarr), NULL) : NULL; \
		body; \
		if (var) (*env)->ReleaseShortArrayElements(env, (jarr), var, JNI_ABORT); \
	} while (0)

/* The stand-in holds no licence: it always refuses, so the app's licence check stays in force. */
JNIEXPORT jint FN(initLicense)(JNIEnv *env, jclass c, jobject context) { return 0; }

JNIEXPORT jint FN(createBioVox)(JNIEnv *env, jclass c, jstring cfg)
{
	int r = 0;
	WITH_PATH(cfg, p, r = bv_create(p));
	return r;
}

JNIEXPORT void FN(destroyBioVox)(JNIEnv *env, jclass c) { bv_destroy(); }
JNIEXPORT jint FN(numOfSignatures)(JNIEnv *env, jclass c) { return bv_num_signatures(); }
JNIEXPORT jint FN(deleteSignature)(JNIEnv *env, jclass c, jint id) { return bv_delete_signature(id); }
JNIEXPORT jfloat FN(signatureQuality)(JNIEnv *env, jclass c, jint id) { return bv_signature_quality(id); }
JNIEXPORT void FN(changeSecurityLevel)(JNIEnv *env, jclass c, jint level) { bv_set_security_level(level); }
JNIEXPORT jint FN(currentSecurityLevel)(JNIEnv *env, jclass c) { return bv_security_level(); }
JNIEXPORT jint FN(maxSecurityLevel)(JNIEnv *env, jclass c) { return bv_max_security_level(); }
JNIEXPORT void FN(cleanPreprocess)(JNIEnv *env, jclass c) { bv_clean_preprocess(); }

JNIEXPORT jint FN(loadSignatures)(JNIEnv *env, jclass c, jstring path)
{
	int r = BV_ERR_FILE;
	WITH_PATH(path, p, r = bv_load_signatures(p));
	return r;
}

JNIEXPORT jint FN(saveSignatures)(JNIEnv *env, jclass c, jstring path)
{
	int r = BV_ERR_FILE;
	WITH_PATH(path, p, r = bv_save_signatures(p));
	return r;
}

JNIEXPORT jfloatArray FN(calculateSignatureFromBuffer)(JNIEnv *env, jclass c, jshortArray data, jint rate, jint creation)
{
	float r[2];
	WITH_SAMPLES(data, s, n, bv_signature_from_samples(s, n, creation, r));
	return pair(env, r);
}

JNIEXPORT jfloatArray FN(calculateSignatureFromFile)(JNIEnv *env, jclass c, jstring fileids, jint creation)
{
	float r[2];
	WITH_PATH(fileids, p, bv_signature_from_list(p, creation, r));
	return pair(env, r);
}

JNIEXPORT jfloatArray FN(verifySpeaker)(JNIEnv *env, jclass c, jshortArray buf, jint rate, jint id, jint flag)
{
	float r[2];
	WITH_SAMPLES(buf, s, n, bv_verify_samples(s, n, id, flag, r));
	return pair(env, r);
}

JNIEXPORT jfloatArray FN(verifySpeakerFromFile)(JNIEnv *env, jclass c, jstring path, jint id)
{
	float r[2];
	WITH_PATH(path, p, bv_verify_file(p, id, r));
	return pair(env, r);
}

JNIEXPORT jint FN(preprocess)(JNIEnv *env, jclass c, jshortArray buf, jint rate)
{
	int r = 0;
	WITH_SAMPLES(buf, s, n, r = bv_preprocess(s, n));
	return r;
}
