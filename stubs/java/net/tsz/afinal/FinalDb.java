package net.tsz.afinal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the afinal ORM's FinalDb (the library is not served by any registry): a small
 * working ORM over android.database.sqlite with the members the app calls.
 *
 * How it works:
 * - create(Context) opens (or creates) the app database "afinal.db" in the app's database folder.
 * - A bean class maps to one table: the name from @Table(name=...), else the class name with
 *   dots turned into underscores. Each non-static, non-transient field of a plain type (String,
 *   the integer types, boolean, float, double and their boxes; superclass fields too) is one
 *   column named like the field. Values are read through the fastjson-style getter (getX/isX)
 *   when there is one, else the field; they are written back through the setter, else the field.
 * - The primary key is the field marked @Id (column name from @Id(column=...)), else the field
 *   named "id". An integer key that is 0 (or null) on save is left to SQLite to number
 *   (AUTOINCREMENT) and the new number is written back into the bean; a bean that already has a
 *   key is saved with it, replacing a row with the same key. A class without a key gets a table
 *   without one (save and find work, update does not).
 * - The table is created on the first use of its class (CREATE TABLE IF NOT EXISTS).
 * - Where clauses and order-by strings passed by the caller are the caller's SQL and are used as
 *   given; the SQL written here takes every value as a bound parameter.
 */
public class FinalDb {
    private static final String DB_NAME = "afinal.db";

    private final SQLiteDatabase db;
    private final Set<String> createdTables = new HashSet<>();
    private final Map<Class<?>, TableInfo> tableInfos = new HashMap<>();

    private FinalDb(SQLiteDatabase db) {
        this.db = db;
    }

    public static FinalDb create(Context context) {
        SQLiteDatabase database = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
        return new FinalDb(database);
    }

    /**
     * Inserts the bean as a new row (or replaces the row with the same key, when the bean has one).
     */
    public synchronized void save(Object entity) {
        TableInfo t = tableOf(entity.getClass());
        Column id = t.id;
        boolean autoId = id != null && id.isInteger() && isZero(id.get(entity));
        List<Column> cols = new ArrayList<>(t.columns);
        if (id != null && !autoId) cols.add(0, id);

        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (Column c : cols) {
            if (names.length() > 0) {
                names.append(',');
                marks.append(',');
            }
            names.append(quote(c.name));
            marks.append('?');
        }
        String sql = (id != null && !autoId ? "INSERT OR REPLACE INTO " : "INSERT INTO ") + quote(t.table)
                + (cols.isEmpty() ? " DEFAULT VALUES" : " (" + names + ") VALUES (" + marks + ")");
        SQLiteStatement st = db.compileStatement(sql);
        try {
            int i = 1;
            for (Column c : cols) c.bind(st, i++, c.get(entity));
            long rowId = st.executeInsert();
            if (autoId && rowId != -1) id.set(entity, rowId);
        } finally {
            st.close();
        }
    }

    /**
     * Writes every column of the bean into the row with the bean's key.
     */
    public synchronized void update(Object entity) {
        TableInfo t = tableOf(entity.getClass());
        if (t.id == null) {
            throw new IllegalArgumentException("FinalDb.update: " + entity.getClass().getName() + " has no id field");
        }
        if (t.columns.isEmpty()) return;
        StringBuilder sets = new StringBuilder();
        for (Column c : t.columns) {
            if (sets.length() > 0) sets.append(',');
            sets.append(quote(c.name)).append("=?");
        }
        String sql = "UPDATE " + quote(t.table) + " SET " + sets + " WHERE " + quote(t.id.name) + "=?";
        SQLiteStatement st = db.compileStatement(sql);
        try {
            int i = 1;
            for (Column c : t.columns) c.bind(st, i++, c.get(entity));
            t.id.bind(st, i, t.id.get(entity));
            st.executeUpdateDelete();
        } finally {
            st.close();
        }
    }

    /**
     * Deletes the rows of the class's table that match the caller's where clause (all rows when
     * it is null or empty).
     */
    public synchronized void deleteByWhere(Class<?> clazz, String strWhere) {
        TableInfo t = tableOf(clazz);
        db.execSQL("DELETE FROM " + quote(t.table) + where(strWhere));
    }

    public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere) {
        return findAllByWhere(clazz, strWhere, null);
    }

    /**
     * Reads the rows that match the caller's where clause, in the caller's order, as new beans.
     */
    public synchronized <T> List<T> findAllByWhere(Class<T> clazz, String strWhere, String orderBy) {
        TableInfo t = tableOf(clazz);
        String sql = "SELECT * FROM " + quote(t.table) + where(strWhere)
                + (orderBy == null || orderBy.trim().isEmpty() ? "" : " ORDER BY " + orderBy);
        List<T> list = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                T bean = newBean(clazz);
                if (t.id != null) t.id.read(cursor, bean);
                for (Column c : t.columns) c.read(cursor, bean);
                list.add(bean);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private static String where(String strWhere) {
        return strWhere == null || strWhere.trim().isEmpty() ? "" : " WHERE " + strWhere;
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    private static boolean isZero(Object v) {
        return v == null || ((Number) v).longValue() == 0;
    }

    private static <T> T newBean(Class<T> clazz) {
        try {
            Constructor<T> ctor = clazz.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("FinalDb: cannot create " + clazz.getName(), e);
        }
    }

    private TableInfo tableOf(Class<?> clazz) {
        TableInfo t = tableInfos.get(clazz);
        if (t == null) {
            t = new TableInfo(clazz);
            tableInfos.put(clazz, t);
        }
        if (!createdTables.contains(t.table)) {
            StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(t.table)).append(" (");
            boolean first = true;
            if (t.id != null) {
                sb.append(quote(t.id.name)).append(t.id.isInteger() ? " INTEGER PRIMARY KEY AUTOINCREMENT" : " TEXT PRIMARY KEY");
                first = false;
            }
            for (Column c : t.columns) {
                if (!first) sb.append(", ");
                sb.append(quote(c.name)).append(' ').append(c.sqlType());
                first = false;
            }
            if (first) sb.append("\"_rowid\" INTEGER PRIMARY KEY AUTOINCREMENT");
            sb.append(')');
            db.execSQL(sb.toString());
            createdTables.add(t.table);
        }
        return t;
    }

    /** The table name, key and columns of one bean class. */
    private static final class TableInfo {
        final String table;
        Column id;
        final List<Column> columns = new ArrayList<>();

        TableInfo(Class<?> clazz) {
            Table ann = clazz.getAnnotation(Table.class);
            table = ann != null && !ann.name().isEmpty() ? ann.name() : clazz.getName().replace('.', '_').replace('$', '_');
            List<Field> fields = new ArrayList<>();
            for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) continue;
                    if (Column.kindOf(f.getType()) == null) continue;
                    fields.add(f);
                }
            }
            for (Field f : fields) {
                Id idAnn = f.getAnnotation(Id.class);
                if (idAnn != null) {
                    id = new Column(clazz, f, idAnn.column().isEmpty() ? f.getName() : idAnn.column());
                }
            }
            for (Field f : fields) {
                if (id == null && f.getName().equals("id")) {
                    id = new Column(clazz, f, "id");
                } else if (id == null || id.field != f) {
                    columns.add(new Column(clazz, f, f.getName()));
                }
            }
        }
    }

    /** One bean field stored in one column. */
    private static final class Column {
        final Field field;
        final String name;
        final Method getter;
        final Method setter;
        final char kind; // S string, I integer types, Z boolean, D float types

        Column(Class<?> clazz, Field field, String name) {
            this.field = field;
            this.name = name;
            this.kind = kindOf(field.getType());
            field.setAccessible(true);
            String cap = Character.toUpperCase(field.getName().charAt(0)) + field.getName().substring(1);
            Method g = method(clazz, "get" + cap);
            if (g == null && kind == 'Z') g = method(clazz, "is" + cap);
            getter = g != null && g.getReturnType() == field.getType() ? g : null;
            setter = method(clazz, "set" + cap, field.getType());
        }

        static Character kindOf(Class<?> type) {
            if (type == String.class) return 'S';
            if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                    || type == short.class || type == Short.class || type == byte.class || type == Byte.class) return 'I';
            if (type == boolean.class || type == Boolean.class) return 'Z';
            if (type == float.class || type == Float.class || type == double.class || type == Double.class) return 'D';
            return null;
        }

        private static Method method(Class<?> clazz, String name, Class<?>... params) {
            try {
                Method m = clazz.getMethod(name, params);
                return Modifier.isStatic(m.getModifiers()) ? null : m;
            } catch (NoSuchMethodException e) {
                return null;
            }
        }

        boolean isInteger() {
            return kind == 'I';
        }

        String sqlType() {
            switch (kind) {
                case 'S':
                    return "TEXT";
                case 'D':
                    return "REAL";
                default:
                    return "INTEGER";
            }
        }

        Object get(Object bean) {
            try {
                return getter != null ? getter.invoke(bean) : field.get(bean);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("FinalDb: cannot read " + field, e);
            }
        }

        void set(Object bean, Object value) {
            Class<?> type = field.getType();
            if (value != null) {
                if (type == int.class || type == Integer.class) value = ((Number) value).intValue();
                else if (type == long.class || type == Long.class) value = ((Number) value).longValue();
                else if (type == short.class || type == Short.class) value = ((Number) value).shortValue();
                else if (type == byte.class || type == Byte.class) value = ((Number) value).byteValue();
                else if (type == float.class || type == Float.class) value = ((Number) value).floatValue();
                else if (type == double.class || type == Double.class) value = ((Number) value).doubleValue();
                else if (type == boolean.class || type == Boolean.class) value = ((Number) value).longValue() != 0;
            } else if (type.isPrimitive()) {
                return;
            }
            try {
                if (setter != null) setter.invoke(bean, value);
                else field.set(bean, value);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("FinalDb: cannot write " + field, e);
            }
        }

        void bind(SQLiteStatement st, int index, Object value) {
            if (value == null) {
                st.bindNull(index);
            } else if (kind == 'S') {
                st.bindString(index, (String) value);
            } else if (kind == 'Z') {
                st.bindLong(index, (Boolean) value ? 1 : 0);
            } else if (kind == 'D') {
                st.bindDouble(index, ((Number) value).doubleValue());
            } else {
                st.bindLong(index, ((Number) value).longValue());
            }
        }

        void read(Cursor cursor, Object bean) {
            int idx = cursor.getColumnIndex(name);
            if (idx < 0) return;
            if (cursor.isNull(idx)) {
                set(bean, null);
            } else if (kind == 'S') {
                set(bean, cursor.getString(idx));
            } else if (kind == 'D') {
                set(bean, cursor.getDouble(idx));
            } else {
                set(bean, cursor.getLong(idx));
            }
        }
    }
}
