package com.calvodex.apminsight.agent.instrumentation.interceptor.play2;

import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.Tracker;

/**
 * Traces rendering of Play Scala templates (Twirl, and play.templates before Play 2.3), so
 * template render time shows under the action.
 */
public class BaseScalaTemplateInterceptorDefinition extends TracingInterceptorDefinition {

    public BaseScalaTemplateInterceptorDefinition() {
        super(BaseScalaTemplateInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new ClassTypeMatcher("play/twirl/api/BaseScalaTemplate"),
                        new ClassTypeMatcher("play/templates/BaseScalaTemplate")),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("render", "/.*/"),
                        new MethodMatcher("apply", "/.*/")
                ));
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object thisObj, Object[] args) {
        SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
        if (seqSpace.currentTrackersCount() == 0) {
            return null;
        }
        // render calls apply of the same template; that inner call adds no second tracker. A
        // template that includes another still shows it as a child.
        Tracker currOpenTracker = seqSpace.getCurrentOpenTracker();
        if (currOpenTracker != null && currOpenTracker.getPointcutProperties() != null
                && className.equals(currOpenTracker.getPointcutProperties().getInterceptedClassName())) {
            return null;
        }
        return new DefaultTracker(new BasicPointcutProperties(className, methodName), thisObj, args);
    }
}
