// Stand-in for the native engine's com.cyberlink.youcammakeup.jniproxy.MakeupParams: what one
// apply hands the engine (the face, skin smoothing, pupils, native states, caches), under the
// engine's own member names as the app calls them. It holds what it is given; the flags the
// engine alone would raise stay down.
package com.cyberlink.youcammakeup.jniproxy;

public class MakeupParams {
    private FaceRect faceRect;
    private FaceAlignData alignData = new FaceAlignData();
    private OptionalFacePoints firstOptionalPoints;
    private OptionalFacePoints secondOptionalPoints;
    private boolean smoothing;
    private int smoothLevel;
    private float smoothStrength;
    private int smoothSize;
    private SkinSmoothRect smoothRect;
    private UvData firstUv;
    private UvData secondUv;
    private boolean pupilApplied;
    private PupilData pupil = new PupilData();
    private NativeState firstState;
    private NativeState secondState;
    private MakeupCacheData makeupCache;
    private int makeupCacheMode = -1;

    public MakeupParams() {
    }

    /** A copy of the other parameters. */
    public MakeupParams(MakeupParams other) {
        a(other.faceRect, other.alignData, other.firstOptionalPoints, other.secondOptionalPoints);
        if (other.smoothing) {
            a(other.smoothLevel, other.smoothStrength, other.smoothSize, other.smoothRect, other.firstUv, other.secondUv);
        }
        pupilApplied = other.pupilApplied;
        pupil = new PupilData(other.pupil);
        firstState = other.firstState;
        secondState = other.secondState;
        makeupCache = other.makeupCache;
        makeupCacheMode = other.makeupCacheMode;
    }

    /** Sets the face: its bounds, aligned points and optional points. */
    public void a(FaceRect faceRect, FaceAlignData alignData, OptionalFacePoints first, OptionalFacePoints second) {
        this.faceRect = faceRect;
        this.alignData = alignData;
        this.firstOptionalPoints = first;
        this.secondOptionalPoints = second;
    }

    /** Sets both eyes of the aligned face. */
    public void a(EyePoints leftEye, EyePoints rightEye) {
        alignData.a(leftEye);
        alignData.b(rightEye);
    }

    public FaceRect c() {
        return faceRect;
    }

    public FaceAlignData d() {
        return alignData;
    }

    public OptionalFacePoints e() {
        return firstOptionalPoints;
    }

    public OptionalFacePoints f() {
        return secondOptionalPoints;
    }

    /** Sets the skin smoothing. */
    public void a(int level, float strength, int size, SkinSmoothRect rect, UvData first, UvData second) {
        smoothing = true;
        smoothLevel = level;
        smoothStrength = strength;
        smoothSize = size;
        smoothRect = rect;
        firstUv = first;
        secondUv = second;
    }

    public boolean o() {
        return smoothing;
    }

    public SkinSmoothRect p() {
        return smoothRect;
    }

    public int q() {
        return smoothLevel;
    }

    public float r() {
        return smoothStrength;
    }

    public int s() {
        return smoothSize;
    }

    public UvData t() {
        return firstUv;
    }

    public UvData u() {
        return secondUv;
    }

    /** Whether the pupils are edited. */
    public boolean l() {
        return pupilApplied;
    }

    public void l(boolean pupilApplied) {
        this.pupilApplied = pupilApplied;
    }

    public PupilData n() {
        return pupil;
    }

    public void a(PupilData pupil) {
        this.pupil = new PupilData(pupil);
        pupilApplied = true;
    }

    /** Fills the given data with the pupil. */
    public void b(PupilData target) {
        target.a(pupil.b());
    }

    /** Whether the face's native states are held. */
    public boolean v() {
        return firstState != null && secondState != null;
    }

    public void a(NativeState first, NativeState second) {
        firstState = first;
        secondState = second;
    }

    /** Fills the given states with the held ones. */
    public void b(NativeState first, NativeState second) {
        copyState(firstState, first);
        copyState(secondState, second);
    }

    private static void copyState(NativeState from, NativeState to) {
        if (from != null) {
            to.b().a(from.b().b());
            to.b().b(from.b().c());
            to.c().a(from.c().b());
            to.c().b(from.c().c());
            to.d().a(from.d().b());
            to.d().b(from.d().c());
            to.e().a(from.e().b());
            to.e().b(from.e().c());
        }
    }

    /** Whether the hair dye mask takes part (only the engine sets it). */
    public boolean w() {
        return false;
    }

    /** Whether the pupil and preview caches are refreshed with the makeup cache. */
    public boolean m() {
        return pupilApplied;
    }

    /** The makeup cache the engine made on the last apply; none with the stand-in. */
    public MakeupCacheData k() {
        return makeupCache;
    }

    /** Fills the given cache with the engine's (the stand-in keeps none). */
    public void a(MakeupCacheData target) {
    }

    public void a(PreviewCacheData target) {
    }

    /** The cache mode of the feature the cache was made for; -1 for none. */
    public int b() {
        return makeupCacheMode;
    }

    /** Whether the apply changed the whole image (the engine's answer). */
    public boolean g() {
        return false;
    }

    /** Whether the eyes need aligning again (the engine's answer). */
    public boolean y() {
        return false;
    }

    public boolean z() {
        return false;
    }
}
