/*
 * Injects a RUM script snippet into JSP pages while Jasper compiles them to servlet source. The
 * Generator.generate hook only logs which JSP is being compiled and hands off to the default
 * tracker. The GenerateVisitor.visit(TemplateText) hook cuts each static text node into pieces and
 * replays each piece through the visitor. It inserts a generated scriptlet just before a closing
 * head tag. HTML comments are replayed whole, so a head tag inside them is left alone. The whole
 * step is skipped when the agent config forces RUM injection off.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.jasper;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.util.StringUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JasperInterceptorDefinition extends TracingInterceptorDefinition {

    boolean isAlreadyUnderProcessing=false;

    public JasperInterceptorDefinition() {
        super(JasperInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(
                        new ClassMatcher("org/apache/jasper/compiler/Generator"),
                        new ClassMatcher("org/apache/jasper/compiler/Generator$GenerateVisitor")
                ),
                null,
                new ManyMethodMatcher(
                        new MethodMatcher("generate", "(Lorg/apache/jasper/compiler/ServletWriter;Lorg/apache/jasper/compiler/Compiler;Lorg/apache/jasper/compiler/Node$Nodes;)V"),
                        new MethodMatcher("visit", "(Lorg/apache/jasper/compiler/Node$TemplateText;)V")
                )
        );
    }

    @Override
    public Tracker getTracker(String className, String methodName, Object clientObj, Object[] args) {
        try{
            // Checked first on every call, including generate, so the flag turns off both the
            // compile log and the injection.
            if(JavaAgent.getInstance().getAgentConfig().isForceStopRumInjection())return null;
            try {
                // args[1] is the Compiler from the generate descriptor; its compilation context
                // supplies the JSP path and the servlet file name for the log line.
                if (className.equals("org/apache/jasper/compiler/Generator") && methodName.equals("generate")) {
                    Object compiler = args[1];
                    Object jspCompilationContext = compiler.getClass().getMethod("getCompilationContext").invoke(compiler);
                    String jspPage = (String)(String) jspCompilationContext.getClass().getMethod("getJspFile").invoke(jspCompilationContext);
                    String jspServletFile = (String)(String) jspCompilationContext.getClass().getMethod("getServletJavaFileName").invoke(jspCompilationContext);
                    JavaAgent.logger.info("[Jasper Interceptor] JSP \""+jspPage+"\" is being compiled to: \""+jspServletFile+"\"");
                    return super.getTracker(className,methodName, clientObj, args);
                }
                // Any other matched call is the visit(TemplateText) hook, so args[0] is the
                // template text node.
                Object templateTextNode = args[0];
                String text = (String)(String) templateTextNode.getClass().getMethod("getText").invoke(templateTextNode);
                if(!StringUtils.isEmptyString(text)) {
                    // Lazy and DOTALL, so each comment is matched separately even across lines.
                    // For a<!-- x -->b the loop replays a, then the comment flagged true, and the
                    // tail b goes out after the loop.
                    Pattern htmlCommentPattern = Pattern.compile("<!\\s*--.*?--\\s*\\>", Pattern.DOTALL);
                    Matcher matcher = htmlCommentPattern.matcher(text);
                    int start=0;
                    while(matcher.find()) {
                        processTemplateText(clientObj, templateTextNode, text.substring(start, matcher.start()),false);
                        processTemplateText(clientObj, templateTextNode, text.substring(matcher.start(),matcher.end()),true);
                        start = matcher.end();
                    }
                    processTemplateText(clientObj, templateTextNode, text.substring(start),false);
    
                    // Every piece has already gone through the visitor's visit, so the node is
                    // left holding empty text.
                    Method m = templateTextNode.getClass().getMethod("setText", String.class);
                    m.setAccessible(true);
                    m.invoke(templateTextNode, "");
                }
                return null;
            } catch (Throwable t) {
                JavaAgent.logger.warn("[Jasper Interceptor] Error: ",t);
                return null;
            }
        }catch (Throwable t) {
            JavaAgent.logger.info("Error in JasperTracker " + t);
            return null;
        }
    }

    private void processTemplateText(Object visitor, Object templateTextNode, String templateText, boolean isComment) throws Exception{
        // Case-insensitive; the (?!er) lookahead keeps </header> from matching while </head> and
        // </HEAD > do. Only the first match in a piece is used, so each non-comment piece gets at
        // most one scriptlet.
        Pattern htmlHeadTagEndPattern = Pattern.compile("</head(?!er)[^>]*>", Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
        Matcher matcher = htmlHeadTagEndPattern.matcher(templateText);
        if(!isComment && matcher.find()) {
            visitWithTemplateText(visitor, templateTextNode, templateText.substring(0,matcher.start()));
            visitWithScriptlet(visitor, templateTextNode);
            visitWithTemplateText(visitor, templateTextNode, templateText.substring(matcher.start()));
        } else {
            visitWithTemplateText(visitor, templateTextNode, templateText);
        }
    }

    private void visitWithScriptlet(Object visitor, Object templateTextNode) throws Exception {
        ClassLoader classLoader = templateTextNode.getClass().getClassLoader();
         // Jasper classes are resolved through the node's own class loader without initialising
         // them, so they come from the same loader as the compiler classes being visited; the
         // Scriptlet gets null Mark and parent.
         Class<?> scriptletNode = Class.forName("org.apache.jasper.compiler.Node$Scriptlet", false, classLoader);
         Class<?> mark = Class.forName("org.apache.jasper.compiler.Mark", false, classLoader);
         Class<?> node = Class.forName("org.apache.jasper.compiler.Node", false, classLoader);
         Constructor<?> cs = scriptletNode.getDeclaredConstructor(String.class, mark, node);
         cs.setAccessible(true);
         Object scriptlet = cs.newInstance(getScriptletContentToInject(), null, null);
 
        Method m = visitor.getClass().getMethod("visit", scriptletNode);
        m.setAccessible(true);
        m.invoke(visitor, scriptlet);
        JavaAgent.logger.info("[Jasper Interceptor] Successfully injected RUM API");
    }

    private void visitWithTemplateText(Object visitor, Object templateTextNode, String templateText) throws Exception {
        // The same node object is reused: its text is overwritten before each visit, so the pieces
        // are emitted through one node in call order.
        templateTextNode.getClass().getMethod("setText", String.class).invoke(templateTextNode, templateText);
        Method m = visitor.getClass().getMethod("visit", templateTextNode.getClass() );
        m.setAccessible(true);
        m.invoke(visitor, templateTextNode);
    }

    private String getScriptletContentToInject(){
        // The generated Java writes the snippet to the page's out and swallows any Throwable, so a
        // failing snippet call does not break page rendering.
        return "\n"+
            "\ttry {\n"+
            "\t\tout.write(com.calvodex.apminsight.agent.rum.RumApi.getRUMSnippet_toInject());\n"+
            "\t}\n"+
            "\tcatch(java.lang.Throwable apminsight_ignored_th) {}\n";
    }

}
