// Stand-in for the Bukkit server API: a type of value stored in a persistent data container.
package org.bukkit.persistence;

/**
 * Unlike Bukkit's, these types have no toPrimitive or fromPrimitive, only the two classes.
 */
public interface PersistentDataType<T, Z> {
    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);

    Class<T> getPrimitiveType();

    Class<Z> getComplexType();

    class PrimitivePersistentDataType<T> implements PersistentDataType<T, T> {
        private final Class<T> primitiveType;

        PrimitivePersistentDataType(Class<T> primitiveType) {
            this.primitiveType = primitiveType;
        }

        @Override
        public Class<T> getPrimitiveType() {
            return primitiveType;
        }

        @Override
        public Class<T> getComplexType() {
            return primitiveType;
        }
    }
}
