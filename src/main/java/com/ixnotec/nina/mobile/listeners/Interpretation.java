package com.ixnotec.nina.mobile.listeners;

import com.ixnotec.nina.mobile.DialogEngineResponse;
import com.ixnotec.nina.mobile.FindMeaningResult;
import com.ixnotec.nina.mobile.InputSource;
import com.ixnotec.nina.mobile.RecognitionResult;

/**
 * The result of a speech or text interpretation request. A successful speech turn carries the
 * recognition result; a turn the dialog engine answered carries its response.
 */
public class Interpretation {
    public static enum ResultStatus {
        SUCCESS, NO_MATCH, SPEECH_TOO_EARLY, TOO_MUCH_SPEECH_TIMEOUT
    }

    public final long requestId;
    public final InputSource inputSource;
    public final ResultStatus resultStatus;
    /** null for text turns. */
    public final RecognitionResult recognitionResult;
    public final FindMeaningResult findMeaningResult;
    /** null until the dialog engine has answered. */
    public final DialogEngineResponse dialogEngineResponse;

    public Interpretation(long requestId, InputSource inputSource, ResultStatus resultStatus,
                          RecognitionResult recognitionResult, FindMeaningResult findMeaningResult,
                          DialogEngineResponse dialogEngineResponse) {
        this.requestId = requestId;
        this.inputSource = inputSource;
        this.resultStatus = resultStatus;
        this.recognitionResult = recognitionResult;
        this.findMeaningResult = findMeaningResult;
        this.dialogEngineResponse = dialogEngineResponse;
    }

    /**
     * The best transcription of the recognition result, or null when there is none.
     */
    public String getTranscription() {
        return recognitionResult == null ? null : recognitionResult.getBestTranscription();
    }
}
