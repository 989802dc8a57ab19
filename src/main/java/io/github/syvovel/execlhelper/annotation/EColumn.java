/*
 * Describes one spreadsheet column: the name of the field it maps, the resolver classes that read
 * and write its cells, its width in characters, whether it is centered, and whether it holds
 * embedded columns and of what kind.
 */
package io.github.syvovel.execlhelper.annotation;

import io.github.syvovel.execlhelper.entity.EnumEmbeddedColumnType;
import io.github.syvovel.execlhelper.resolver.ReadCellValueResolver;
import io.github.syvovel.execlhelper.resolver.WriteCellValueResolver;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Target(ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface EColumn {

    /**
     * Looked up by name on the target class when an EColumnInfo is built.
     */
    String fieldName() default "";

    Class<? extends WriteCellValueResolver> writeResolver() default WriteCellValueResolver.DefaultCellValueWriter.class;

    /**
     * Given in characters; the writer multiplies it by 256 for POI.
     */
    int columWidth() default 20;

    boolean center() default true;

    Class<? extends ReadCellValueResolver> readResolver() default ReadCellValueResolver.DefaultCellValueReader.class;

    boolean embeddedColumns() default false;

    EnumEmbeddedColumnType enumEmbeddedColumnType() default EnumEmbeddedColumnType.NULL;
}
