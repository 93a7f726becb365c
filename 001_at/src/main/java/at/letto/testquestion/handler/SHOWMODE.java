package at.letto.testquestion.handler;

/** Anzeigemodus einer Frage */
public enum SHOWMODE {
    BEISPIELSAMMLUNG, PREVIEW, TEST, RESULT
}
