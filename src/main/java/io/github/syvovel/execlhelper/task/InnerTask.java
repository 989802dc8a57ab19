/*
 * Pairs a map of column info to values with a start and end index, a container flag and an
 * embedded value; Lombok supplies accessors.
 */
package io.github.syvovel.execlhelper.task;

import io.github.syvovel.execlhelper.entity.EColumnInfo;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class InnerTask {
    private Map<EColumnInfo,Object> eColumnInfo;
    private int startIndex;
    private int endIndex;
    private boolean container;
    private Object embeddedValue;

    /**
     * Leaves container false and embeddedValue null, their field defaults.
     */
    public InnerTask(Map<EColumnInfo, Object> eColumnInfo, int startIndex, int endIndex) {
        this.eColumnInfo = eColumnInfo;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }
}
