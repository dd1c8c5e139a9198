package pl.pelritec.procertum.util.tasks;

/** Stan zadania weryfikacji. */
public enum Status {
    /** Zadanie zarejestrowane, jeszcze nie zakończone powodzeniem. */
    TODO,
    /** Zadanie zakończone powodzeniem. */
    SUCCEEDED
}
