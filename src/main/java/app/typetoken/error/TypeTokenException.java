/*
 * A checked IOException subtype that carries only a message.
 */
package app.typetoken.error;

import java.io.IOException;

public final class TypeTokenException extends IOException {
    public TypeTokenException(String message) {
        super(message);
    }
}
