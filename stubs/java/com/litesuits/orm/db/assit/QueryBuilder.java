// Stand-in for LiteOrm's com.litesuits.orm.db.assit.QueryBuilder (not served by any registry): a SELECT over the
// bean class's table, run by the LiteOrm stand-in; the where clause is SQL, its arguments bound as parameters.
package com.litesuits.orm.db.assit;

public class QueryBuilder<T> {

    private final Class<T> queryClass;
    private boolean distinct;
    private String where;
    private String[] whereArgs;

    public QueryBuilder(Class<T> queryClass) {
        this.queryClass = queryClass;
    }

    public QueryBuilder<T> distinct(boolean distinct) {
        this.distinct = distinct;
        return this;
    }

    public QueryBuilder<T> where(String where, Object... args) {
        this.where = where;
        whereArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            whereArgs[i] = String.valueOf(args[i]);
        }
        return this;
    }

    public Class<T> getQueryClass() {
        return queryClass;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public String getWhere() {
        return where;
    }

    public String[] getWhereArgs() {
        return whereArgs;
    }
}
