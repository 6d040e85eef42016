/*
 * Lists ten token kinds: array and object bounds, name, four value kinds, document end.
 */
package com.nornero.libs.gson.stream;

public enum JsonToken {

    BEGIN_ARRAY,

    END_ARRAY,

    BEGIN_OBJECT,

    END_OBJECT,

    NAME,

    STRING,

    NUMBER,

    BOOLEAN,

    NULL,

    END_DOCUMENT
}
