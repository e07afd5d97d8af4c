package com.calvodex.apminsight.agent.instrumentation.matchers;

/**
 * Matches an annotation by its type descriptor, e.g. {@code "Ljavax/ws/rs/Path;"}.
 */
public class AnnotationMatcher {

    private final String annotationDesc;

    public AnnotationMatcher(String annotationDesc) {
        this.annotationDesc = annotationDesc != null ? annotationDesc.trim() : null;
    }

    /**
     * @param annotationDesc type descriptor of an annotation found on a class or method
     * @return true if it is the annotation this matcher names
     */
    public boolean matches(String annotationDesc) {
        return this.annotationDesc != null && this.annotationDesc.equals(annotationDesc);
    }

    @Override
    public String toString() {
        return "AnnotationMatcher[" + annotationDesc + "]";
    }
}
