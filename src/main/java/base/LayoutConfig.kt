/*
 * Carries the layout resource id that a BaseVmActivity subclass wants inflated.
 */
package base

class LayoutConfig(val layoutId: Int)
