package pl.pelritec.swing;

/**
 * Okno pytające, co zrobić z plikiem, który już istnieje (nadpisać, pominąć, dodać podpis...).
 * Wybór odczytuje się przez {@link #getAction()} po zamknięciu okna.
 */
public interface Overridable {

    /**
     * Odpowiedź użytkownika. Wartości *_ALL dotyczą wszystkich kolejnych plików, *_ONCE tylko
     * bieżącego. DO_NOTHING oznacza, że nie zapadła jeszcze żadna decyzja.
     */
    enum Action {
        OVERRIDE_ONCE, OVERRIDE_ALL, SKIP_ONCE, SKIP_ALL, CANCEL, DO_NOTHING,
        ADD_TO_EXISTING_SIGNATURE_ONCE, ADD_TO_EXISTING_SIGNATURE_ALL,
        COUNTER_SIGNATURE_ONCE, COUNTER_SIGNATURE_ALL
    }

    Action getAction();

    void setApplyToAllCheckBoxVisible(boolean visible);
}
