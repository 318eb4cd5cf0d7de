/*
 * Declares an empty class with no members.
 */
package cn.peltetia.excel.read;

public class CheckTemplateHeaderListener {
}
