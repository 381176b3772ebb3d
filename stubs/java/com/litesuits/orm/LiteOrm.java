// Stand-in for LiteOrm's com.litesuits.orm.LiteOrm (not served by any registry), over Android's SQLite.
// A table per bean class, named after the class; its columns are the bean's non-static fields of simple types
// (String and int; other fields are not stored). A row is known by its @PrimaryKey column, or, in a bean
// without one, by all its columns: save replaces the bean's row, delete removes it.
// Create it with LiteOrm.newSingleInstance(context, "name.db").
package com.litesuits.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.assit.QueryBuilder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each table is made once, on first use, from the bean's fields as they are then; there is no
 * schema upgrade, so a field added later finds no column, where LiteOrm adds missing columns
 * itself.
 */
public class LiteOrm {

    private final SQLiteOpenHelper helper;
    private final Map<Class<?>, List<Field>> columns = new HashMap<>();

    private LiteOrm(Context context, String dbName) {
        helper = new SQLiteOpenHelper(context, dbName, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static LiteOrm newSingleInstance(Context context, String dbName) {
        return new LiteOrm(context, dbName);
    }

    public <T> ArrayList<T> query(Class<T> claxx) {
        return query(new QueryBuilder<>(claxx));
    }

    public synchronized <T> ArrayList<T> query(QueryBuilder<T> qb) {
        Class<T> claxx = qb.getQueryClass();
        List<Field> fields = table(claxx);
        String sql = "SELECT " + (qb.isDistinct() ? "DISTINCT " : "") + "* FROM " + tableName(claxx)
                + (qb.getWhere() == null ? "" : " WHERE " + qb.getWhere());
        ArrayList<T> list = new ArrayList<>();
        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, qb.getWhereArgs());
        try {
            while (cursor.moveToNext()) {
                Constructor<T> constructor = claxx.getDeclaredConstructor();
                constructor.setAccessible(true);
                T bean = constructor.newInstance();
                for (Field field : fields) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (!cursor.isNull(index)) {
                        field.set(bean, read(cursor, index, field.getType()));
                    }
                }
                list.add(bean);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return list;
    }

    public synchronized <T> int save(Collection<T> collection) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (T bean : collection) {
                // Replacing is done as a delete and then an insert; for a bean with no @PrimaryKey
                // the delete matches only an identical row, so a changed keyless bean is stored
                // beside its old row.
                delete(bean);
                ContentValues values = new ContentValues();
                for (Field field : table(bean.getClass())) {
                    put(values, field.getName(), field.get(bean));
                }
                db.insert(tableName(bean.getClass()), null, values);
            }
            db.setTransactionSuccessful();
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } finally {
            db.endTransaction();
        }
        return collection.size();
    }

    public synchronized int delete(Object bean) {
        List<Field> fields = table(bean.getClass());
        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<>();
        boolean keyed = false;
        for (Field field : fields) {
            keyed |= field.isAnnotationPresent(PrimaryKey.class);
        }
        try {
            for (Field field : fields) {
                if (keyed && !field.isAnnotationPresent(PrimaryKey.class)) {
                    continue;
                }
                if (where.length() > 0) {
                    where.append(" AND ");
                }
                Object value = field.get(bean);
                if (value == null) {
                    where.append('"').append(field.getName()).append("\" IS NULL");
                } else {
                    where.append('"').append(field.getName()).append("\" = ?");
                    args.add(String.valueOf(value));
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return helper.getWritableDatabase().delete(tableName(bean.getClass()), where.toString(), args.toArray(new String[0]));
    }

    public synchronized <T> int deleteAll(Class<T> claxx) {
        table(claxx);
        return helper.getWritableDatabase().delete(tableName(claxx), null, null);
    }

    private static String tableName(Class<?> claxx) {
        return '"' + claxx.getSimpleName() + '"';
    }

    // 取出该类可存的字段，首次用到时建表
    private List<Field> table(Class<?> claxx) {
        List<Field> fields = columns.get(claxx);
        if (fields != null) {
            return fields;
        }
        fields = new ArrayList<>();
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tableName(claxx) + " (");
        for (Class<?> c = claxx; c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                String type = sqlType(field.getType());
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || type == null) {
                    continue;
                }
                field.setAccessible(true);
                sql.append(fields.isEmpty() ? "" : ", ").append('"').append(field.getName()).append("\" ").append(type);
                fields.add(field);
            }
        }
        helper.getWritableDatabase().execSQL(sql.append(')').toString());
        columns.put(claxx, fields);
        return fields;
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        return type == int.class || type == Integer.class ? "INTEGER" : null;
    }

    private static void put(ContentValues values, String key, Object value) {
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof String) {
            values.put(key, (String) value);
        } else {
            values.put(key, (Integer) value);
        }
    }

    private static Object read(Cursor cursor, int index, Class<?> type) {
        return type == String.class ? cursor.getString(index) : (Object) cursor.getInt(index);
    }
}
