package pl.pelritec.procertum.smime;

import javax.activation.MailcapCommandMap;

/** Rejestracja obsługi treści S/MIME w JavaBeans Activation Framework. */
final class CommandMap {

    private CommandMap() {
    }

    /**
     * Ustawia domyślną mapę poleceń na nowo wczytaną z plików META-INF/mailcap widocznych dla
     * biblioteki, wśród nich obsługę treści podpisanej i zaszyfrowanej (multipart/signed,
     * application/pkcs7-mime). Wątek może mieć inny kontekstowy class loader (np. wątek GUI),
     * dlatego na czas wczytania ustawia się loader tej klasy.
     */
    static synchronized void initDefaultCommandMap() {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        try {
            thread.setContextClassLoader(CommandMap.class.getClassLoader());
            javax.activation.CommandMap.setDefaultCommandMap(new MailcapCommandMap());
        } finally {
            thread.setContextClassLoader(previous);
        }
    }
}
