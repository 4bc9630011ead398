/*
 * Serializable reply to one call, pairing the call's descriptor with either its return value or
 * the error it raised; the client matches replies to callers by descriptor.
 */
package tornetix.rmc;

import java.io.Serializable;

/**
 * Serializable result of method call.
 */
class RmcResultTransmitter implements Serializable {

    /**
     * Fixed to 0 so that both sides of the connection agree on the serialized form.
     */
    private static final long serialVersionUID = 0L;

    private final MethodCall.Desc desc_;
    private final Object returnValue_;
    private final Throwable error_;

    RmcResultTransmitter(MethodCall.Desc desc, Object returnValue, Throwable error) {
        desc_ = desc;
        returnValue_ = returnValue;
        error_ = error;
    }

    MethodCall.Desc desc() {
        return desc_;
    }

    Object returnValue() {
        return returnValue_;
    }

    Throwable error() {
        return error_;
    }

}
