/*
 * Deserializes object streams, swapping three listed stored class names for Kotlin's empty
 * collection classes; readClassDescriptor resolves each descriptor and sameFields guards the swap
 * by comparing field layouts.
 */
package fr.jaldeza.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;

final class RouteSheetCompatibleObjectInputStream extends ObjectInputStream {
    RouteSheetCompatibleObjectInputStream(InputStream input) throws IOException {
        super(input);
    }

    // Maps collection classes stored under their minified names onto the Kotlin collection classes.
    @Override protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
        ObjectStreamClass serialized = super.readClassDescriptor();
        Class<?> replacement;
        // Any other name returns the stream's own descriptor unchanged, so only these three
        // entries get rewritten.
        switch (serialized.getName()) {
            case "X3.w":
                replacement = Class.forName("kotlin.collections.EmptyList");
                break;
            case "X3.x":
                replacement = Class.forName("kotlin.collections.EmptyMap");
                break;
            case "X3.y":
                replacement = Class.forName("kotlin.collections.EmptySet");
                break;
            default:
                return serialized;
        }
        ObjectStreamClass local = ObjectStreamClass.lookup(replacement);
        // The local descriptor is used only when its fields match the stored ones; otherwise
        // reading stops with InvalidClassException.
        if (local == null || !sameFields(serialized.getFields(), local.getFields())) {
            throw new InvalidClassException("Format de collection historique inconnu, données conservées");
        }
        return local;
    }

    private static boolean sameFields(
        ObjectStreamField[] serialized,
        ObjectStreamField[] local
    ) {
        if (serialized.length != local.length) return false;
        // Fields are compared pairwise by position, name and type code, so two empty arrays pass,
        // while the same names in another order fail.
        for (int index = 0; index < serialized.length; index++) {
            if (
                !serialized[index].getName().equals(local[index].getName()) ||
                serialized[index].getTypeCode() != local[index].getTypeCode()
            ) {
                return false;
            }
        }
        return true;
    }
}
