package pl.pelritec.jaxb;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB reads these create methods when building a context for this package; each bound type needs
 * one.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: pl.pelritec.jaxb
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Questions }
     * 
     */
    public Questions createQuestions() {
        return new Questions();
    }

    /**
     * Create an instance of {@link TQuestion }
     * 
     */
    public TQuestion createTQuestion() {
        return new TQuestion();
    }

}
