/*
 * Stand-in for the BioVox speaker-verification engine, which can't be had here.
 * This is the engine's C interface (built into libBioVox_ndk.so); biovox_jni.c puts the
 * native methods of es.mivelin.voiceunlock.jni.BioVoxWrapper on top of it. See README.md.
 */
#ifndef BIOVOX_ENGINE_H
#define BIOVOX_ENGINE_H

/* Result codes (the app's own screens know -210 and -211 as "too little voice"). */
#define BV_ERR_SHORT_INPUT  (-210) /* input shorter than half a second */
#define BV_ERR_LITTLE_VOICE (-211) /* too few voiced frames in it */
#define BV_ERR_NO_SIGNATURE (-201) /* no engine, or no signature with that number */
#define BV_ERR_FILE         (-202) /* a feature or signatures file can't be read or written */

int   bv_create(const char *cfg_path);   /* 1 engine up (licence still to initialise), 0 failed */
void  bv_destroy(void);
int   bv_num_signatures(void);
int   bv_load_signatures(const char *path); /* count, or negative */
int   bv_save_signatures(const char *path); /* count, or negative */
int   bv_delete_signature(int id);          /* 1-based; count left, or negative */
/* out[0]: 0 on success or a negative code; out[1]: 1 on success, else 0. */
void  bv_signature_from_samples(const short *s, int n, int creation, float out[2]);
void  bv_signature_from_list(const char *fileids, int creation, float out[2]);
/* out[0]: 1 accepted, 0 rejected, or a negative code; out[1]: score 0..1. */
void  bv_verify_samples(const short *s, int n, int id, int reuse_feats, float out[2]);
void  bv_verify_file(const char *feat_path, int id, float out[2]);
float bv_signature_quality(int id);       /* 0..1, negative without that signature */
void  bv_set_security_level(int level);   /* clamped to 0..100 */
int   bv_security_level(void);
int   bv_max_security_level(void);
int   bv_preprocess(const short *s, int n); /* voiced frames seen since bv_clean_preprocess */
void  bv_clean_preprocess(void);

#endif
