/*
 * Wraps a native pointer as an opaque handle; static accessors turn a wrapper back into its
 * pointer, giving 0 for a null wrapper.
 */
package net.alrolin.ovpn3;

public class SWIGTYPE_p_std__unordered_setT_std__string_t {
  private transient long swigCPtr;

  /**
   * The boolean argument is ignored.
   */
  protected SWIGTYPE_p_std__unordered_setT_std__string_t(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  
  protected SWIGTYPE_p_std__unordered_setT_std__string_t() {
    swigCPtr = 0;
  }

  
  protected static long getCPtr(SWIGTYPE_p_std__unordered_setT_std__string_t obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  
  protected static long swigRelease(SWIGTYPE_p_std__unordered_setT_std__string_t obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

}
