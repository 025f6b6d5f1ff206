/*
 * A named slot of words in a grammar. It holds its own words plus attached WordLists and hands
 * them out through WordIterator. The iterator yields the slot's words first, then each list's
 * actions. Afterwards the caller can accept or discard the changes of the list iterators it has
 * drained. Generic types force skip-existing rebuilds, start with a seeded word set, and are
 * written to JSON without words. toJSON never writes attached lists, so createFromJSON gives a
 * slot with none.
 */
package com.ixnotec.dragon.toolkit.elvis;

import NinaCore.Checker;
import NinaCore.JSONArrayBuilder;
import NinaCore.JSONCompliant;
import NinaCore.JSONObjectBuilder;
import NinaCore.Word;
import NinaCore.WordAction;
import NinaCore.WordList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WordSlot
  implements JSONCompliant
{
  private final String id;
  private int type;
  private boolean wordListRequired;
  private final List<Word> words;
  private final List<WordList> wordLists;
  /**
   * The stored mode. getRebuildType may still report FULL because of an attached list.
   */
  private final int rebuildMode;
  
  public WordSlot(String id)
  {
    this(id, Types.WORDSLOT_DEFAULT, RebuildModes.WORDSLOT_REBUILD_SKIP_EXISTING);
  }
  
  public WordSlot(String id, int type)
  {
    this(id, type, RebuildModes.WORDSLOT_REBUILD_SKIP_EXISTING);
  }
  
  /**
   * For generic types the rebuildMode argument is ignored. For example, new WordSlot("x",
   * Types.WORDSLOT_GENERIC_SHORT, RebuildModes.WORDSLOT_REBUILD_FULL) stores SKIP_EXISTING.
   */
  public WordSlot(String id, int type, int rebuildMode)
  {
    Checker.checkStringsNotEmpty("id", new String[] { id });
    this.id = id;
    this.type = type;
    words = new ArrayList();
    wordLists = new ArrayList();
    if ((type == Types.WORDSLOT_GENERIC_SHORT) || (type == Types.WORDSLOT_GENERIC_LONG))
    {
      // Generic slots always skip existing words and come seeded with the garbage entry and the ten digits
      this.rebuildMode = RebuildModes.WORDSLOT_REBUILD_SKIP_EXISTING;
      words.add(new Word(":GARBAGE:", null));
      words.add(new Word("0", null));
      words.add(new Word("1", null));
      words.add(new Word("2", null));
      words.add(new Word("3", null));
      words.add(new Word("4", null));
      words.add(new Word("5", null));
      words.add(new Word("6", null));
      words.add(new Word("7", null));
      words.add(new Word("8", null));
      words.add(new Word("9", null));
    }
    else
    {
      this.rebuildMode = rebuildMode;
    }
  }
  
  /**
   * The copy gets new lists holding the same Word and WordList objects. Attaching a list to the
   * copy later doesn't touch the original, and the result equals the original.
   */
  public WordSlot copy()
  {
    WordSlot copy = new WordSlot(id, type, rebuildMode);
    // A generic copy comes seeded; the original's words replace the seed
    copy.words.clear();
    copy.words.addAll(words);
    copy.wordLists.addAll(wordLists);
    copy.wordListRequired = wordListRequired;
    return copy;
  }
  
  /**
   * Covers all six fields. Because words and wordLists change through addWord, attachWordList and
   * the like, the hash changes too, and so does that of any Grammar holding this slot.
   */
  public final int hashCode()
  {
    int result = 1;
    result = 31 * result + (id == null ? 0 : id.hashCode());
    result = 31 * result + rebuildMode;
    result = 31 * result + type;
    result = 31 * result + (wordListRequired ? 1231 : 1237);
    result = 31 * result + (wordLists == null ? 0 : wordLists.hashCode());
    result = 31 * result + (words == null ? 0 : words.hashCode());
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
    if (!(obj instanceof WordSlot)) {
      return false;
    }
    WordSlot other = (WordSlot)obj;
    if (id == null)
    {
      if (other.id != null) {
        return false;
      }
    }
    else if (!id.equals(other.id)) {
      return false;
    }
    if (rebuildMode != other.rebuildMode) {
      return false;
    }
    if (type != other.type) {
      return false;
    }
    if (wordListRequired != other.wordListRequired) {
      return false;
    }
    if (wordLists == null)
    {
      if (other.wordLists != null) {
        return false;
      }
    }
    else if (!wordLists.equals(other.wordLists)) {
      return false;
    }
    if (words == null)
    {
      if (other.words != null) {
        return false;
      }
    }
    else if (!words.equals(other.words)) {
      return false;
    }
    return true;
  }
  
  public String getId()
  {
    return id;
  }
  
  public int getType()
  {
    return type;
  }
  
  final boolean isNameOrMusicType()
  {
    return (type == Types.WORDSLOT_NAME) || (type == Types.WORDSLOT_MUSIC);
  }
  
  public boolean isGeneric()
  {
    return (type == Types.WORDSLOT_GENERIC_SHORT) || (type == Types.WORDSLOT_GENERIC_LONG);
  }
  
  /**
   * An attached list that reports requiresFullRebuild raises the result to FULL. For example, a
   * stored UPDATE mode with one such list returns 0 (FULL); with no lists attached, the stored
   * mode is returned.
   */
  public int getRebuildType()
  {
    if (rebuildMode != RebuildModes.WORDSLOT_REBUILD_FULL) {
      for (WordList wordList : wordLists) {
        if (wordList.requiresFullRebuild()) {
          return RebuildModes.WORDSLOT_REBUILD_FULL;
        }
      }
    }
    return rebuildMode;
  }
  
  public WordIterator getWords(boolean full)
  {
    // Passing full, or a rebuild type of FULL, makes each list contribute its full iterator;
    // otherwise each contributes only its changes iterator.
    return new WordIterator(words, wordLists, full || getRebuildType() == RebuildModes.WORDSLOT_REBUILD_FULL);
  }
  
  public void setWordListRequired(boolean required)
  {
    wordListRequired = required;
  }
  
  public boolean getWordListRequired()
  {
    return wordListRequired;
  }
  
  public boolean hasWordList()
  {
    return !wordLists.isEmpty();
  }
  
  /**
   * Uses WordList.equals to skip a list already attached.
   */
  public void attachWordList(WordList wordList)
  {
    if (!wordLists.contains(wordList)) {
      wordLists.add(wordList);
    }
  }
  
  public void addWord(Word word)
  {
    Checker.checkNotNull("word", word);
    words.add(word);
  }
  
  public void addWords(Iterable<Word> added)
  {
    Checker.checkNotNull("words", added);
    for (Word word : added) {
      words.add(word);
    }
  }
  
  public void removeWords(Iterable<Word> removed)
  {
    Checker.checkNotNull("words", removed);
    for (Word word : removed) {
      // List.remove removes only the first equal entry per call, so a word added twice stays once.
      words.remove(word);
    }
  }
  
  /**
   * Removes the slot's own words, including a generic slot's seeded ones, but leaves attached word
   * lists in place.
   */
  public void clear()
  {
    words.clear();
  }
  
  public JSONObject toJSON()
  {
    JSONObjectBuilder json = new JSONObjectBuilder();
    json.tryPut("id", id);
    json.tryPut("slot_type", Integer.valueOf(type));
    json.tryPut("rebuild_mode", Integer.valueOf(rebuildMode));
    json.tryPut("requires_wordlist", Boolean.valueOf(wordListRequired));
    // Generic slots write no "words" array; on reading, the constructor reseeds them. Any edits to
    // a generic slot's words are therefore not kept across a JSON round trip.
    if (!isGeneric())
    {
      JSONArrayBuilder array = new JSONArrayBuilder();
      for (Word word : words) {
        array.put(word.toJSON());
      }
      json.tryPut("words", array);
    }
    return json;
  }
  
  public static WordSlot createFromJSON(JSONObject json)
    throws JSONException
  {
    String id = json.getString("id");
    int type = json.getInt("slot_type");
    // For generic types the constructor overrides this value with SKIP_EXISTING, as it does for
    // any caller.
    int rebuildMode = json.getInt("rebuild_mode");
    WordSlot slot = new WordSlot(id, type, rebuildMode);
    slot.setWordListRequired(json.getBoolean("requires_wordlist"));
    if (!slot.isGeneric())
    {
      JSONArray array = json.getJSONArray("words");
      int count = array.length();
      for (int i = 0; i < count; i++)
      {
        // addWord rejects a null Word, so a parsed entry that yields null fails here.
        slot.addWord(Word.createFromJSON(array.getJSONObject(i)));
      }
    }
    return slot;
  }
  
  public static final class RebuildModes
  {
    public static final int WORDSLOT_REBUILD_FULL = 0;
    public static final int WORDSLOT_REBUILD_UPDATE = 1;
    public static final int WORDSLOT_REBUILD_SKIP_EXISTING = 2;
  }
  
  public static final class Types
  {
    public static final int WORDSLOT_DEFAULT = 0;
    public static final int WORDSLOT_NAME = 1;
    public static final int WORDSLOT_MUSIC = 2;
    public static final int WORDSLOT_PHONE_DIGIT = 3;
    public static final int WORDSLOT_GENERIC_SHORT = 4;
    public static final int WORDSLOT_GENERIC_LONG = 5;
    public static final int WORDSLOT_VARIANT_NAME = 6;
  }
  
  public static class WordIterator
  {
    /**
     * Slot words still to be yielded, consumed from the front.
     */
    private final LinkedList<Word> pendingWords = new LinkedList();
    /**
     * List iterators not yet drained; only the first one is read at a time.
     */
    private final LinkedList<WordList.ActionIterator> pendingIterators = new LinkedList();
    /**
     * List iterators that have been drained. finished() applies accept or discard only to these.
     */
    private final LinkedList<WordList.ActionIterator> finishedIterators = new LinkedList();
    /**
     * One-step lookahead, so hasNext needs no work. Null marks the end.
     */
    private WordAction next;
    
    private WordIterator(List<Word> words, List<WordList> wordLists, boolean full)
    {
      if (words != null) {
        pendingWords.addAll(words);
      }
      if (wordLists != null) {
        for (WordList wordList : wordLists) {
          pendingIterators.add(full ? wordList.getFullIterator() : wordList.getChangesIterator());
        }
      }
      // Primes the lookahead, so an empty slot with no lists reports hasNext false at once.
      next = advance();
    }
    
    /**
     * Returns null once exhausted, and stays null on further calls.
     */
    public WordAction getNext()
    {
      WordAction current = next;
      if (next != null) {
        next = advance();
      }
      return current;
    }
    
    public boolean hasNext()
    {
      return next != null;
    }
    
    /**
     * If the caller stops before exhausting the iterator, lists not yet reached are neither
     * accepted nor discarded. A second call applies the choice again to the same iterators.
     */
    public void finished(boolean accept)
    {
      Iterator iterator = finishedIterators.iterator();
      while (iterator.hasNext())
      {
        WordList.ActionIterator actions = (WordList.ActionIterator)iterator.next();
        if (accept) {
          actions.acceptChanges();
        } else {
          actions.discardChanges();
        }
      }
    }
    
    // Slot words come first, then the actions of each attached word list in turn
    private WordAction advance()
    {
      if (!pendingWords.isEmpty())
      {
        Word word = pendingWords.remove();
        return word != null ? new WordAction(word, true) : null;
      }
      while (!pendingIterators.isEmpty())
      {
        WordAction action = null;
        // An iterator that has no next element, or returns null, is treated as drained.
        if (pendingIterators.getFirst().hasNext()) {
          action = pendingIterators.getFirst().next();
        }
        if (action != null) {
          return action;
        }
        // The iterator moves to finishedIterators only after it yields nothing, and then the loop
        // tries the next list.
        finishedIterators.add(pendingIterators.remove());
      }
      return null;
    }
  }
}
