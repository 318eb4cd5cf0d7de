/*
 * Declares an empty class with no members.
 */
package cn.peltetia.excel.other;

public class SqlBuilder {
}
