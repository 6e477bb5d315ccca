/*
 * Builds the shared Feign client setup that the metadata clients are configured from. Every
 * builder it hands out uses JSON encoding and decoding through the global Jackson mapper and the
 * same configured timeouts. Any failed HTTP call becomes a typed runtime exception, chosen from
 * the status code and the ApiError parsed from the response body. A 404 is not treated as an
 * error: it is decoded into an empty value of the method's return type.
 */
package cern.nxcals.api.extraction.metadata.feign;

import cern.nxcals.api.exceptions.AccessDeniedException;
import cern.nxcals.api.exceptions.FatalDataConflictRuntimeException;
import cern.nxcals.api.exceptions.UnauthorizedException;
import cern.nxcals.api.extraction.metadata.security.PropertiesKeys;
import cern.nxcals.common.errors.ApiError;
import cern.nxcals.common.utils.ConfigHolder;
import cern.nxcals.common.utils.GlobalObjectMapperProvider;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;

import feign.Feign;
import feign.Request;
import feign.Response;
import feign.Util;
import feign.codec.ErrorDecoder;
import feign.jackson.JacksonDecoder;
import feign.jackson.JacksonEncoder;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The single INSTANCE is the shared supplier; the error decoder and the request options below are
 * created once, when the enum is initialised, and are reused by every builder it returns.
 */
public enum FeignBuilderProvider implements Supplier<Feign.Builder> {

    INSTANCE;

    private static final Logger log = LoggerFactory.getLogger(FeignBuilderProvider.class);

    /**
     * Message templates for the exceptions below; UNAUTHORIZED and FORBIDDEN take only the method
     * key and status, while the others also take the error text.
     */
    private static final String UNAUTHORIZED = "Unauthorized call to remote service for method=%s, status=%s";
    private static final String FORBIDDEN = "Forbidden call to remote service for method=%s, status=%s";
    private static final String ILLEGAL = "Illegal call to remote service for method=%s, status=%s: %s";
    private static final String FATAL_CONFLICT = "Conflict detected for method=%s, status=%s: %s";
    private static final String GENERIC = "Unsuccessful call to remote service for method=%s, status=%s: %s";

    private final ServiceClientErrorDecoder serviceClientErrorDecoder = new ServiceClientErrorDecoder();
    /**
     * Timeouts are read from configuration only here, so values changed after the enum is
     * initialised have no effect on builders created later.
     */
    private final Request.Options options = createOptions();

    @Override
    public Feign.Builder get() {
        // Each call returns a fresh, mutable builder, so a caller can add its own target without
        // affecting others. decode404 makes Feign pass 404 responses to the decoder instead of the
        // error decoder, and JacksonDecoderBackport turns them into empty results.
        return Feign.builder().options(options)
                .encoder(new JacksonEncoder(GlobalObjectMapperProvider.get()))
                .decoder(new JacksonDecoderBackport(GlobalObjectMapperProvider.get()))
                .errorDecoder(serviceClientErrorDecoder)
                .decode404();
    }

    private Request.Options createOptions() {
        // If a key is absent, the connect timeout defaults to 10_000 ms and the read timeout to
        // 60_000 ms.
        return new Request.Options(
                ConfigHolder
                        .getInt(PropertiesKeys.SERVICE_CONNECT_TIMEOUT_CONFIG.getPathInProperties(), 10_000),
                TimeUnit.MILLISECONDS,
                ConfigHolder.getInt(PropertiesKeys.SERVICE_READ_TIMEOUT_CONFIG.getPathInProperties(), 60_000),
                TimeUnit.MILLISECONDS,
                true //follow redirects
        );
    }

    @VisibleForTesting
    static class ServiceClientErrorDecoder implements ErrorDecoder {

        @Override
        public Exception decode(String methodKey, Response response) {
            // The body is parsed before the status is examined. Any failure to read or parse it,
            // whatever the status, including 401 or 403, yields the generic RuntimeException
            // carrying that failure's text.
            try {
                ApiError error = GlobalObjectMapperProvider.get()
                        .readValue(response.body().asReader(), ApiError.class);
                return exception(methodKey, response, error);

            } catch (Exception exception) {
                log.warn("Cannot read response body for {}", methodKey, exception);
                return generic(methodKey, response, exception.toString());
            }
        }

        private Exception exception(String methodKey, Response response, ApiError error) {
            // Example: a 409 gives FatalDataConflictRuntimeException. A 500 whose ApiError is
            // repeatable gives a plain RuntimeException, while a 500 whose ApiError is not
            // repeatable gives an IllegalArgumentException.
            switch (response.status()) {
            case 400:
                return illegal(methodKey, response, error.toString());
            case 401:
                return unauthorized(methodKey, response);
            case 403:
                return forbidden(methodKey, response);
            case 409:
                return fatal(methodKey, response, error.toString());
            default:
                if (error.isRepeatable()) {
                    return generic(methodKey, response, error.toString());
                } else {
                    //we have to transform non-repeatable errors into illegal arguments
                    return illegal(methodKey, response, error.toString());
                }
            }
        }

        /**
         * The 401 and 403 messages carry only the method key and status; the parsed ApiError
         * details are dropped.
         */
        private Exception unauthorized(String methodKey, Response response) {
            return new UnauthorizedException(String.format(UNAUTHORIZED, methodKey, response.status()));
        }

        private Exception forbidden(String methodKey, Response response) {
            return new AccessDeniedException(String.format(FORBIDDEN, methodKey, response.status()));
        }

        public Exception illegal(String methodKey, Response response, String error) {
            return new IllegalArgumentException(
                    String.format(ILLEGAL, methodKey, response.status(), error));
        }

        private Exception fatal(String methodKey, Response response, String error) {
            return new FatalDataConflictRuntimeException(
                    String.format(FATAL_CONFLICT, methodKey, response.status(), error));
        }

        private Exception generic(String methodKey, Response response, String error) {
            return new RuntimeException(
                    String.format(GENERIC, methodKey, response.status(), error));
        }
    }

    /**
     * Any 404 reaching this decoder yields Util.emptyValueOf for the declared return type, such as
     * an empty set or map, instead of parsing the body. All other statuses go through the normal
     * Jackson decoding.
     */
    private static class JacksonDecoderBackport extends JacksonDecoder {

        public JacksonDecoderBackport(ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        public Object decode(Response response, Type type) throws IOException {
            if (response.status() == 404) {
                return Util.emptyValueOf(type);
            }
            return super.decode(response, type);
        }
    }
}
