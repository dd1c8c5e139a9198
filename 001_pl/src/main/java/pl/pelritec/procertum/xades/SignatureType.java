package pl.pelritec.procertum.xades;

/**
 * Rodzaj podpisu XAdES względem podpisywanych danych.
 */
public enum SignatureType {
	/** Podpis umieszczony wewnątrz podpisywanego dokumentu XML. */
	ENVELOPED,
	/** Dane umieszczone wewnątrz podpisu (w elemencie ds:Object). */
	ENVELOPING,
	/** Podpis zewnętrzny: dane poza plikiem podpisu, wskazane przez URI. */
	DETACHED
}
