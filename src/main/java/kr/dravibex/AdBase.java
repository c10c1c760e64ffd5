/*
 * Empty abstract base type that DravibexAdLoader extends without inheriting any members.
 */
package kr.dravibex;

public abstract class AdBase {
}
