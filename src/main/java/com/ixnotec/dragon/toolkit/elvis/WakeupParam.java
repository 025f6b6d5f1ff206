/*
 * Holds wake-up detection settings in final fields, built only through the nested Builder. The
 * Builder starts from the DEFAULT_ constants, WAKEUP_LONG mode and both flags off. Its setters
 * chain, and build() checks the phrase list and the three durations before copying every field
 * into a new WakeupParam. The phrase list is kept by reference, so the built object holds the very
 * list given to the Builder. equals and hashCode cover all eight fields, and the getters are
 * package-private.
 */
package com.ixnotec.dragon.toolkit.elvis;

import NinaCore.Checker;

import java.util.List;

public class WakeupParam
{
  /**
   * The defaults that Builder starts from.
   */
  public static final int DEFAULT_PENALTY = 0;
  /**
   * -1 is the lowest start-bailout value build() accepts. The end-bailout and minimum-speech
   * durations must be 0 or more.
   */
  public static final int DEFAULT_COMMAND_START_BAILOUT_MS = -1;
  public static final int DEFAULT_COMMAND_END_BAILOUT_MS = 900;
  public static final int DEFAULT_COMMAND_MIN_SPEECH_MS = 200;
  /**
   * Compared by identity in equals, which is valid for enum constants and also handles null.
   */
  public static enum WakeupMode
  {
    WAKEUP_LONG, 
    WAKEUP_SHORT, 
    WAKEUP_COMMAND, 
    WAKEUP_SNAP;
    
    private WakeupMode() {}
  }
  
  private final List<String> phrases;
  private final WakeupMode mode;
  private final int penalty;
  private final int commandStartBailoutMs;
  private final int commandEndBailoutMs;
  private final int commandMinSpeechMs;
  private final boolean isAutoAdapt;
  private final boolean isChopped;
  
  /**
   * Called only from Builder.build(), so it captures the Builder's state at that moment. Later
   * setter calls don't affect an object already built.
   */
  private WakeupParam(Builder builder)
  {
    phrases = builder.phrases;
    mode = builder.mode;
    penalty = builder.penalty;
    commandStartBailoutMs = builder.commandStartBailoutMs;
    commandEndBailoutMs = builder.commandEndBailoutMs;
    commandMinSpeechMs = builder.commandMinSpeechMs;
    isAutoAdapt = builder.autoAdapt;
    isChopped = builder.chopped;
  }
  
  /**
   * Returns the same list instance passed to the Builder, not a copy.
   */
  final List<String> getPhrases()
  {
    return phrases;
  }
  
  final WakeupMode getMode()
  {
    return mode;
  }
  
  final int getPenalty()
  {
    return penalty;
  }
  
  final int getCommandStartBailoutMs()
  {
    return commandStartBailoutMs;
  }
  
  final int getCommandEndBailoutMs()
  {
    return commandEndBailoutMs;
  }
  
  final int getCommandMinSpeechMs()
  {
    return commandMinSpeechMs;
  }
  
  final boolean isAutoAdapt()
  {
    return isAutoAdapt;
  }
  
  final boolean isChopped()
  {
    return isChopped;
  }
  
  public final String toString()
  {
    return "WakeupParam [_phrases=" + phrases + ", _mode" + mode + ", _penalty=" + penalty + ", _commandStartBailoutMs=" + commandStartBailoutMs + ", _commandEndBailoutMs=" + commandEndBailoutMs + ", _commandMinSpeechMs=" + commandMinSpeechMs + ", _isAutoAdapt=" + isAutoAdapt + ", _isChopped=" + isChopped + "]";
  }
  
  public final int hashCode()
  {
    int result = 1;
    result = 31 * result + commandEndBailoutMs;
    result = 31 * result + commandMinSpeechMs;
    result = 31 * result + commandStartBailoutMs;
    // 1231 and 1237 are the values Boolean.hashCode uses. The chopped flag uses its own pair of
    // constants for true and false.
    result = 31 * result + (isAutoAdapt ? 1231 : 1237);
    result = 31 * result + (isChopped ? 1409 : 1423);
    result = 31 * result + penalty;
    result = 31 * result + (mode == null ? 0 : mode.hashCode());
    result = 31 * result + (phrases == null ? 0 : phrases.hashCode());
    return result;
  }
  
  public final boolean equals(Object obj)
  {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Requires the exact same class, unlike Grammar and WordSlot, which use instanceof.
    if (getClass() != obj.getClass()) {
      return false;
    }
    WakeupParam other = (WakeupParam)obj;
    if (commandEndBailoutMs != other.commandEndBailoutMs) {
      return false;
    }
    if (commandMinSpeechMs != other.commandMinSpeechMs) {
      return false;
    }
    if (commandStartBailoutMs != other.commandStartBailoutMs) {
      return false;
    }
    if (isAutoAdapt != other.isAutoAdapt) {
      return false;
    }
    if (isChopped != other.isChopped) {
      return false;
    }
    if (penalty != other.penalty) {
      return false;
    }
    if (mode != other.mode) {
      return false;
    }
    if (phrases == null)
    {
      if (other.phrases != null) {
        return false;
      }
    }
    else if (!phrases.equals(other.phrases)) {
      return false;
    }
    return true;
  }
  
  public static class Builder
  {
    private List<String> phrases;
    private WakeupParam.WakeupMode mode;
    private int penalty;
    private int commandStartBailoutMs;
    private int commandEndBailoutMs;
    private int commandMinSpeechMs;
    private boolean autoAdapt;
    private boolean chopped;
    
    /**
     * phrases is not checked here; a null list fails only when build() runs.
     */
    public Builder(List<String> phrases)
    {
      this.phrases = phrases;
      mode = WakeupParam.WakeupMode.WAKEUP_LONG;
      penalty = DEFAULT_PENALTY;
      commandStartBailoutMs = DEFAULT_COMMAND_START_BAILOUT_MS;
      commandEndBailoutMs = DEFAULT_COMMAND_END_BAILOUT_MS;
      commandMinSpeechMs = DEFAULT_COMMAND_MIN_SPEECH_MS;
      autoAdapt = false;
      chopped = false;
    }
    
    /**
     * Accepts null, and build() does not check the mode.
     */
    public Builder setMode(WakeupParam.WakeupMode mode)
    {
      this.mode = mode;
      return this;
    }
    
    public Builder setPenalty(int penalty)
    {
      this.penalty = penalty;
      return this;
    }
    
    public Builder setCommandStartBailoutDuration(int durationMs)
    {
      commandStartBailoutMs = durationMs;
      return this;
    }
    
    public Builder setCommandEndBailoutDuration(int durationMs)
    {
      commandEndBailoutMs = durationMs;
      return this;
    }
    
    public Builder setCommandMinSpeechDuration(int durationMs)
    {
      commandMinSpeechMs = durationMs;
      return this;
    }
    
    /**
     * This setter and setChoppedMode can only switch their flag on; the Builder has no way to turn
     * it back off.
     */
    public Builder setAutoAdapt()
    {
      autoAdapt = true;
      return this;
    }
    
    public Builder setChoppedMode()
    {
      chopped = true;
      return this;
    }
    
    /**
     * Checks run in order: phrases, start bailout, end bailout, minimum speech. For example, a
     * start bailout of -2 fails while -1 passes, and an end bailout of 0 passes. The Builder stays
     * usable, and each call returns a new object sharing the same phrase list.
     */
    public WakeupParam build()
    {
      Checker.checkNotNull("phrases", phrases);
      Checker.checkArg("commandStartBailoutMs", ">= -1", commandStartBailoutMs >= -1);
      Checker.checkArg("commandEndBailoutMs", ">= 0", commandEndBailoutMs >= 0);
      Checker.checkArg("commandMinSpeechMs", ">= 0", commandMinSpeechMs >= 0);
      return new WakeupParam(this);
    }
  }
}
