/*
 * Holds one row's start and end index with its merged cell regions; Lombok generates accessors and
 * the no-argument constructor.
 */
package io.github.syvovel.execlhelper.task;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.poi.ss.util.CellRangeAddress;

@Data
@NoArgsConstructor
public class ERowInfo {
    // 当前行的起始索引
    private int startIndex;
    // 当前行的结束索引
    private int endIndex;

    // 当前行的合并区域
    private List<CellRangeAddress> regions;

}
