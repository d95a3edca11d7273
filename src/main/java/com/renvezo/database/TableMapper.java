package com.renvezo.database;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps fields of a POJO (from raw value type fields) to table column and vice versa.
 *
 * <p>
 * For SELECT statements use {@link #projection}, for UPDATE and INSERT statements use
 * {@link #getColumnNames()} as update column list.
 *
 * <p>
 * Accepted POJO fields:
 * public<br>
 * non final and non static<br>
 * type:<br>
 * _type &lt;--> column type (notNull / Nullable)<br>
 * boolean &lt;--> INTEGER<br>
 * Boolean &lt;--> INTEGER<br>
 * int &lt;--> INTEGER<br>
 * Integer &lt;--> INTEGER<br>
 * long &lt;--> INTEGER<br>
 * Long &lt;--> INTEGER<br>
 * byte &lt;--> INTEGER<br>
 * Byte &lt;--> INTEGER<br>
 * byte[] &lt;--> BLOB<br>
 * float &lt;--> REAL<br>
 * Float &lt;--> REAL<br>
 * double &lt;--> REAL<br>
 * Double &lt;--> REAL<br>
 * String &lt;--> TEXT<br>
 * <p>
 * All other fields are ignored.
 */
public final class TableMapper {
    /**
     * Index 0 always holds the _id column; the remaining entries follow the order in which
     * Class.getFields() returns them.
     */
    final ColumnInfo[] columns;
    public final String[] projection;

    /**
     * Builds the mapping from the public fields of clazz. Throws IllegalArgumentException when no
     * mappable field is named _id.
     */
    public TableMapper(Class<?> clazz) {
        Field[] fields = clazz.getFields();
        List<ColumnInfo> columns = new ArrayList<ColumnInfo>(fields.length);
        // This placeholder keeps _id at index 0 wherever getFields() lists it, so readRow and the
        // projection can rely on that position.
        columns.add(null); // reserved for _id column
        for (Field field : fields) {
            ColumnInfo ci = ColumnInfo.fromField(field);
            if (ci != null)
                if (ci.name.equals("_id"))
                    columns.set(0, ci);
                else
                    columns.add(ci);
        }
        if(columns.get(0) == null)
            throw new IllegalArgumentException("Column \"_id\" not exists");
        this.columns = columns.toArray(new ColumnInfo[columns.size()]);

        // There is one extra slot for a quoted literal holding this instance's identity hash, e.g.
        // "'12345'". Since hashCode is not overridden, a cursor built with another mapper's
        // projection fails the check in readRow, even for the same class.
        projection = new String[this.columns.length + 1];
        for(int i = 0; i < this.columns.length; ++i)
            projection[i] = this.columns[i].name;
        // last projection entry is a marker used to verify the cursor was built from this projection
        projection[projection.length - 1] = "'" + this.hashCode() + "'";
    }

    /**
     * Names come in projection order without the marker, with _id first. A new list is built on
     * each call.
     */
    public final Iterable<String> getColumnNames() {
        List<String> names = new ArrayList<String>();
        for(ColumnInfo i : columns)
            names.add(i.name);
        return names;
    }

    /**
     * Keys are column names and values are definitions, such as "\"count\" INTEGER NOT NULL" for
     * an int field. The HashMap does not keep column order.
     */
    public final Map<String, String> getColumnDefinitions() {
        Map<String, String> definitions = new HashMap<String, String>(columns.length);
        for(ColumnInfo col : columns) {
            definitions.put(col.name, "\"" + col.name + "\" " + ColumnInfo.sqlTypes[col.type]
                    + (ColumnInfo.notNull[col.type] ? " NOT NULL" : ""));
        }
        return definitions;
    }

    /**
     * The cursor must come from a query using projection and be positioned on a row. Cursor column
     * i maps to columns[i].
     */
    public final void readRow(Object target, Cursor c) throws IllegalAccessException {
        if(c.getInt(projection.length - 1) != this.hashCode())
            throw new IllegalArgumentException("Use getProjection() as projection");
        // Primitive fields receive whatever the cursor returns for SQL NULL. Only boxed, String
        // and byte[] fields are set to null.
        for(int i = 0; i < columns.length; ++i) {
            ColumnInfo ci = columns[i];
            int colIndex = i;
            switch(ci.type) {
            case ColumnInfo.TYPE_boolean:
                ci.field.setBoolean(target, c.getInt(colIndex) != 0);
                break;
            case ColumnInfo.TYPE_Boolean:
                ci.field.set(target, c.isNull(colIndex) ? null : c.getInt(colIndex) != 0);
                break;
            case ColumnInfo.TYPE_INT:
                ci.field.setInt(target, c.getInt(colIndex));
                break;
            case ColumnInfo.TYPE_Integer:
                ci.field.set(target, c.isNull(colIndex) ? null : c.getInt(colIndex));
                break;
            case ColumnInfo.TYPE_long:
                ci.field.setLong(target, c.getLong(colIndex));
                break;
            case ColumnInfo.TYPE_Long:
                ci.field.set(target, c.isNull(colIndex) ? null : c.getLong(colIndex));
                break;
            case ColumnInfo.TYPE_byte_ARRAY:
                ci.field.set(target, c.isNull(colIndex) ? null : c.getBlob(colIndex));
                break;
            // The narrowing cast keeps the low 8 bits, so 300 is stored as 44.
            case ColumnInfo.TYPE_byte:
                ci.field.setByte(target, (byte) c.getInt(colIndex));
                break;
            case ColumnInfo.TYPE_Byte:
                ci.field.set(target, c.isNull(colIndex) ? null : (byte) c.getInt(colIndex));
                break;
            case ColumnInfo.TYPE_float:
                ci.field.setFloat(target, c.getFloat(colIndex));
                break;
            case ColumnInfo.TYPE_Float:
                ci.field.set(target, c.isNull(colIndex) ? null : c.getFloat(colIndex));
                break;
            case ColumnInfo.TYPE_double:
                ci.field.setDouble(target, c.getDouble(colIndex));
                break;
            case ColumnInfo.TYPE_Double:
                ci.field.set(target, c.isNull(colIndex) ? null : c.getDouble(colIndex));
                break;
            case ColumnInfo.TYPE_String:
                ci.field.set(target, c.isNull(colIndex) ? null : c.getString(colIndex));
                break;
            default:
                throw new IllegalArgumentException("Unknown field _type: " + ci.type);
            }
        }
    }

    /**
     * With both collections null, every column is written, _id included. Otherwise a column is
     * written only when it is not excluded and, if includedColumnNames is given, is listed there.
     * Exclusion wins when a name is in both, and names matching no column are ignored.
     */
    public final ContentValues toContentValues(Object target, Collection<String> excludedColumnNames,  Collection<String> includedColumnNames) throws IllegalAccessException {
        ContentValues cv;
        if(excludedColumnNames == null && includedColumnNames == null) {
            cv = new ContentValues(columns.length + 1);
            for(ColumnInfo col : columns)
                col.writeTo(target, cv);
        } else {
            if(includedColumnNames != null)
                cv = new ContentValues(includedColumnNames.size() + 1);
            else
                cv = new ContentValues(Math.max(columns.length - excludedColumnNames.size(), 0) + 1);
            for(ColumnInfo col : columns) {
                if((excludedColumnNames == null || !excludedColumnNames.contains(col.name))
                        && (includedColumnNames == null || includedColumnNames.contains(col.name)))
                    col.writeTo(target, cv);
            }
        }
        return cv;
    }
}
