package io.github.syvovel.execlhelper.entity;

import java.util.ArrayList;
import java.util.List;

public enum EnumEmbeddedColumnType {
    //ARRAY 数据 LIST 集合 SET set集合 OBJECT 对象 NULL none
    ARRAY,LIST,SET,OBJECT,NULL;

    /**
     * Always returns an ArrayList, whatever the constant, including SET and ARRAY.
     */
    public <T> List<T> newInstance(){
        return new ArrayList<>();
    }
}
