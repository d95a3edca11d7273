/*
 * Describes one mapped field of a record class as a database column. fromField picks a type code
 * from the field's Java type, and that code indexes the three parallel tables below for SQL type,
 * NOT NULL flag and default value. writeTo later copies the field's value from an object into
 * ContentValues under the column name. Primitive codes read the field directly, while boxed,
 * String and byte[] codes read the object first so an absent value can become SQL NULL.
 */
package com.renvezo.database;

import android.content.ContentValues;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

final class ColumnInfo {
    // never change type identifier!!!
    final static int TYPE_INT = 0;
    final static int TYPE_Integer = 1;
    final static int TYPE_long = 2;
    final static int TYPE_Long = 3;
    final static int TYPE_float = 4;
    final static int TYPE_Float = 5;
    final static int TYPE_double = 6;
    final static int TYPE_Double = 7;
    final static int TYPE_String = 8;
    final static int TYPE_byte_ARRAY = 9;
    final static int TYPE_byte = 10;
    final static int TYPE_Byte = 11;
    final static int TYPE_boolean = 12;
    final static int TYPE_Boolean = 13;

    /**
     * Indexed by type code, so entry order must match the constants; e.g. TYPE_String (8) gives
     * "TEXT" and TYPE_byte_ARRAY (9) gives "BLOB".
     */
    final static String[] sqlTypes = {
        "INTEGER", "INTEGER",
        "INTEGER", "INTEGER",
        "REAL",    "REAL",
        "REAL",    "REAL",
        "TEXT",
        "BLOB",
        "INTEGER", "INTEGER",
        "INTEGER", "INTEGER"
    };
    /**
     * True for primitive codes, which cannot hold null, and false for boxed types, String and
     * byte[].
     */
    final static boolean[] notNull = {
        true, false,
        true, false,
        true, false,
        true, false,
        false,
        false,
        true, false,
        true, false
    };
    /**
     * Primitive columns default to "0"; a null entry means the column gets no default.
     */
    final static String[] defaultValues = {
        "0", null,
        "0", null,
        "0", null,
        "0", null,
        null,
        null,
        "0", null,
        "0", null
    };

    public String name;
    int type;
    Field field;

    /**
     * Returns null for static or final fields and for any type outside the fourteen handled, so
     * callers must skip null results.
     */
    public static ColumnInfo fromField(Field field) {
        int modifiers = field.getModifiers();
        // static or final fields are not mapped
        if((modifiers & (Modifier.STATIC | Modifier.FINAL)) != 0)
            return null;
        ColumnInfo dst = new ColumnInfo();
        Class<?> type = field.getType();
        if(type == int.class)
            dst.type = TYPE_INT;
        else if(type == String.class)
            dst.type = TYPE_String;
        else if(type == long.class)
            dst.type = TYPE_long;
        else if(type == Integer.class)
            dst.type = TYPE_Integer;
        else if(type == Long.class)
            dst.type = TYPE_Long;
        else if(type == byte[].class)
            dst.type = TYPE_byte_ARRAY;
        else if(type == byte.class)
            dst.type = TYPE_byte;
        else if(type == float.class)
            dst.type = TYPE_float;
        else if(type == double.class)
            dst.type = TYPE_double;
        else if(type == Byte.class)
            dst.type = TYPE_Byte;
        else if(type == Float.class)
            dst.type = TYPE_Float;
        else if(type == Double.class)
            dst.type = TYPE_Double;
        else if(type == boolean.class)
            dst.type = TYPE_boolean;
        else if(type == Boolean.class)
            dst.type = TYPE_Boolean;
        else
            return null;
        // The column name is the field name unchanged, so renaming a field renames its column.
        dst.name = field.getName();
        dst.field = field;
        return dst;
    }

    /**
     * The target must be an instance of the field's declaring class; reflective access failures
     * propagate as IllegalAccessException.
     */
    public final void writeTo(Object target, ContentValues cv) throws IllegalAccessException {
        switch(type) {
        case TYPE_boolean:
            cv.put(name, field.getBoolean(target));
            return;
        case TYPE_INT:
            cv.put(name, field.getInt(target));
            return;
        case TYPE_long:
            cv.put(name, field.getLong(target));
            return;
        case TYPE_byte:
            cv.put(name, field.getByte(target));
            return;
        case TYPE_float:
            cv.put(name, field.getFloat(target));
            return;
        case TYPE_double:
            cv.put(name, field.getDouble(target));
            return;
        default:
        }
        // Only reference-typed codes get here, since primitive codes returned above; a null value
        // is written as an explicit NULL, so the key is still present in the values.
        Object o = field.get(target);
        if(o == null) {
            cv.putNull(name);
            return;
        }
        switch(type) {
        case TYPE_Boolean:
            cv.put(name, (Boolean) o);
            return;
        case TYPE_Integer:
            cv.put(name, (Integer) o);
            return;
        case TYPE_Long:
            cv.put(name, (Long) o);
            return;
        case TYPE_Byte:
            cv.put(name, (Byte) o);
            return;
        case TYPE_Float:
            cv.put(name, (Float) o);
            return;
        case TYPE_Double:
            cv.put(name, (Double) o);
            return;
        case TYPE_String:
            cv.put(name, (String) o);
            return;
        case TYPE_byte_ARRAY:
            cv.put(name, (byte[]) o);
            return;
        }
        // fromField only assigns codes handled in the two switches, so this is reached only if
        // type was set some other way.
        throw new IllegalArgumentException("Unknown field _type: " + type);
    }
    
}
