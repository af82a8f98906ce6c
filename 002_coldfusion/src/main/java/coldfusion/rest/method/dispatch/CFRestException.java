/*
 * Turns a REST method failure into one of two thrown exceptions, depending on whether HTML is the
 * negotiated response type. If the method has a Produces annotation, its media types are matched
 * against the request through variant selection. Without one, HTML is chosen only when it is the
 * sole acceptable type. An HTML choice throws CFRestHTTPException, and anything else throws
 * CFRestException, so handleException never returns normally.
 */
package coldfusion.rest.method.dispatch;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Variant;

import org.glassfish.jersey.server.ContainerRequest;

public class CFRestException extends WebApplicationException {

    public CFRestException(Throwable cause) {
        super(cause);
    }

    public static void handleException(Annotation[] annotations, ContainerRequest context, Throwable e) {
        boolean isHTMLTypeRequested = false;
        // Only one level is unwrapped: a wrapper exception is reported through its direct cause.
        Throwable cause = e.getCause();

        // if no cause was found, just use the original exception
        if(null == cause)
            cause = e;
        // With null annotations neither check runs, so the non-HTML exception is thrown.
        if (null != annotations) {
            boolean foundProducesAnnotation = false;
            for(Annotation annotation : annotations) {
                if(annotation.annotationType().equals(Produces.class)) {
                    foundProducesAnnotation = true;
                    Produces produces = Produces.class.cast(annotation);
                    String[] value = produces.value();
                    List<MediaType> producedMediaTypes = new ArrayList();
                    for(String produce : value) {
                        producedMediaTypes.add(MediaType.valueOf(produce));
                    }

                    final Variant.VariantListBuilder mediaTypes = Variant.mediaTypes(producedMediaTypes.toArray(new MediaType[0]));
                    // add closes the builder's pending group of media types so build includes
                    // them.
                    mediaTypes.add();
                    List<Variant> build = mediaTypes.build();

                    Variant variant = context.selectVariant(build);
                    MediaType mediaType = variant.getMediaType();
                    if(mediaType.equals(MediaType.TEXT_HTML_TYPE)) {
                        isHTMLTypeRequested = true;
                    }

                }

            }

            // Without a @Produces annotation, an HTML response is used
            // when HTML is the only acceptable media type.
            if(!foundProducesAnnotation) {
                List<MediaType> acceptableMediaTypes = context.getAcceptableMediaTypes();
                // An Accept of just text/html selects HTML; text/html together with
                // application/json does not.
                if(acceptableMediaTypes != null && acceptableMediaTypes.size() ==1 && acceptableMediaTypes.get(0).equals(MediaType.TEXT_HTML_TYPE))
                    isHTMLTypeRequested = true;
            }
        }

        if(isHTMLTypeRequested) {
            throw new CFRestHTTPException(cause);
        } else {
            throw new CFRestException(cause);
        }

    }
}
