/*
 * Runtime retention keeps the path readable by reflection on the generated class; the annotation
 * is allowed only on types.
 */
package coldfusion.xml.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The path of the CFC that a generated REST skeleton class stands for; AnnotationClassAdapter
 * writes it and CFComponentProvider reads it to resolve the CFC.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FilePath {
    String value();
}
