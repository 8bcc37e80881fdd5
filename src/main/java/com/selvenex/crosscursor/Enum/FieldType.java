/*
 * Four field kinds: text, options, group and check boxes.
 */
package com.selvenex.crosscursor.Enum;

public enum FieldType {
    Text,
    Options,
    Group,
    CheckBoxs
}
