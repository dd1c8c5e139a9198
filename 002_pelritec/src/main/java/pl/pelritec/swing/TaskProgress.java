package pl.pelritec.swing;

/**
 * Postęp długotrwałej operacji: start, kolejne kroki i koniec.
 */
public interface TaskProgress {

    void startProgress();

    void startProgress(String message);

    void stopProgress();

    void nextStep();

    void nextStep(String message);

    void setStepValue(int value);
}
