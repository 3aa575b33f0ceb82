/*
 * Captures a generic type as a runtime value, either from the type argument of a subclass or from
 * a given Type. The canonicalized type, its raw class and its hash are stored once at
 * construction. Equality goes through Types.equals, and hashCode returns the cached hash.
 */
package app.typetoken;

import app.typetoken.util.Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Objects;

public class TypeToken<T> {
    public final Class<? super T> rawType;
    public final Type type;
    public final int hash;

    /**
     * Must run from a subclass that supplies a type argument, such as new
     * TypeToken<List<String>>(){}; a direct instance sees a plain Class superclass and throws.
     */
    public TypeToken() {
        Type superclass = getClass().getGenericSuperclass();
        // The type argument is only available from a parameterized subclass
        if (superclass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }
        this.type = Types.canonicalize(((ParameterizedType) superclass).getActualTypeArguments()[0]);
        this.rawType = (Class<? super T>) Types.getRawType(this.type);
        this.hash = this.type.hashCode();
    }

    public TypeToken(Type type) {
        this.type = Types.canonicalize(Objects.requireNonNull(type));
        this.rawType = (Class<? super T>) Types.getRawType(this.type);
        this.hash = this.type.hashCode();
    }

    @Override
    public final boolean equals(Object o) {
        return o instanceof TypeToken && Types.equals(this.type, ((TypeToken) o).type);
    }

    @Override
    public final int hashCode() {
        return this.hash;
    }

    @Override
    public final String toString() {
        return Types.typeToString(this.type);
    }
}
