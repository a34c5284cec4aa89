/*
 * A final class with no fields, methods or behavior of its own.
 */
package com.elralio.coptersdk.util;

public final class EmptyHolder{
}
