// Stand-in for LiteOrm's com.litesuits.orm.db.enums.AssignType: who gives the primary key its value.
package com.litesuits.orm.db.enums;

public enum AssignType {
    BY_MYSELF
}
