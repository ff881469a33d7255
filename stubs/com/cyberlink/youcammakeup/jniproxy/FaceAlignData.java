// Stand-in for the native engine's com.cyberlink.youcammakeup.jniproxy.FaceAlignData: a face's
// feature points as the engine aligned them, under the engine's own member names as the app calls
// them: b()..m() read a point set, a(set)/b(set) write the first/second set of a kind.
package com.cyberlink.youcammakeup.jniproxy;

public class FaceAlignData {
    private EyePoints leftEye = new EyePoints();
    private EyePoints rightEye = new EyePoints();
    private LipPoints upperLip = new LipPoints();
    private LipPoints lowerLip = new LipPoints();
    private BrowPoints leftBrow = new BrowPoints();
    private BrowPoints rightBrow = new BrowPoints();
    private HairPoints leftHair = new HairPoints();
    private HairPoints rightHair = new HairPoints();
    private SkinPoints skin = new SkinPoints();
    private NosePoints nose = new NosePoints();
    private HeadPoints head = new HeadPoints();
    private NativeState anchors = new NativeState();

    public FaceAlignData() {
    }

    public FaceAlignData(FaceAlignData other) {
        leftEye = new EyePoints(other.leftEye);
        rightEye = new EyePoints(other.rightEye);
        upperLip = new LipPoints(other.upperLip);
        lowerLip = new LipPoints(other.lowerLip);
        leftBrow = new BrowPoints(other.leftBrow);
        rightBrow = new BrowPoints(other.rightBrow);
        leftHair = new HairPoints(other.leftHair);
        rightHair = new HairPoints(other.rightHair);
        skin = new SkinPoints(other.skin);
        nose = new NosePoints(other.nose);
        head = new HeadPoints(other.head);
        anchors = new NativeState(other.anchors);
    }

    public EyePoints b() {
        return leftEye;
    }

    public EyePoints c() {
        return rightEye;
    }

    public LipPoints d() {
        return upperLip;
    }

    public LipPoints e() {
        return lowerLip;
    }

    public BrowPoints f() {
        return leftBrow;
    }

    public BrowPoints g() {
        return rightBrow;
    }

    public HairPoints h() {
        return leftHair;
    }

    public HairPoints i() {
        return rightHair;
    }

    public SkinPoints j() {
        return skin;
    }

    public NosePoints k() {
        return nose;
    }

    public HeadPoints l() {
        return head;
    }

    public NativeState m() {
        return anchors;
    }

    public void a(EyePoints points) {
        leftEye = points;
    }

    public void b(EyePoints points) {
        rightEye = points;
    }

    public void a(LipPoints points) {
        upperLip = points;
    }

    public void b(LipPoints points) {
        lowerLip = points;
    }

    public void a(BrowPoints points) {
        leftBrow = points;
    }

    public void b(BrowPoints points) {
        rightBrow = points;
    }

    public void a(HairPoints points) {
        leftHair = points;
    }

    public void b(HairPoints points) {
        rightHair = points;
    }

    public void a(SkinPoints points) {
        skin = points;
    }

    public void a(NosePoints points) {
        nose = points;
    }

    public void a(HeadPoints points) {
        head = points;
    }

    public void a(NativeState points) {
        anchors = points;
    }
}
