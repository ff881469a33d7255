package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera;

import io.reactivex.Single;

import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

/** The AI recommend camera's requests. */
public final class Factory {
    private Factory() {
    }

    /** Fetches the AI recommendation settings again. */
    public static final class RemoteConfig {
        /** No server of this project serves remote recommendation settings: the current ones are handed back. */
        public Single<ConsultationModeUnit.AiRecommendHelper.RecommendResult> build() {
            return Single.fromCallable(ConsultationModeUnit.AiRecommendHelper::getCurrentConfig);
        }
    }
}
