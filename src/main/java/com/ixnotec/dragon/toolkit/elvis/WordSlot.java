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

/**
 * A named slot holding its own words plus attached word lists. The type and rebuild mode take the
 * ints in Types and RebuildModes, and neither value is range-checked.
 */
public class WordSlot
  implements JSONCompliant
{
  private final String id;
  private int type;
  private boolean wordListRequired;
  private final List<Word> words;
  private final List<WordList> wordLists;
  private final int rebuildMode;
  
  /**
   * Defaults to type 0 and rebuild mode 2.
   */
  public WordSlot(String paramString)
  {
    this(paramString, 0, 2);
  }
  
  public WordSlot(String paramString, int paramInt)
  {
    this(paramString, paramInt, 2);
  }
  
  /**
   * The id must be non-empty. For types 4 and 5 the rebuild mode argument is ignored.
   */
  public WordSlot(String paramString, int paramInt1, int paramInt2)
  {
    Checker.checkStringsNotEmpty("id", new String[] { paramString });
    id = paramString;
    type = paramInt1;
    words = new ArrayList();
    wordLists = new ArrayList();
    if ((type == 4) || (type == 5))
    {
      // Generic slots always skip existing words and come seeded with the garbage entry and the ten digits
      rebuildMode = 2;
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
      rebuildMode = paramInt2;
    }
  }
  
  /**
   * The new slot gets its own word and list collections but shares the Word and WordList objects.
   * Attaching a list to the copy leaves the original untouched, while changes inside a shared
   * WordList show in both.
   */
  public WordSlot copy()
  {
    WordSlot localWordSlot = new WordSlot(id, type, rebuildMode);
    // A generic copy comes seeded; the original's words replace the seed
    localWordSlot.words.clear();
    localWordSlot.words.addAll(words);
    localWordSlot.wordLists.addAll(wordLists);
    localWordSlot.wordListRequired = wordListRequired;
    return localWordSlot;
  }
  
  /**
   * Hash and equality cover the mutable words, lists and flag, so both change whenever a word or
   * list is added.
   */
  public final int hashCode()
  {
    int i = 1;
    int j = 31 * i + (id == null ? 0 : id.hashCode());
    j = 31 * j + rebuildMode;
    j = 31 * j + type;
    j = 31 * j + (wordListRequired ? 1231 : 1237);
    j = 31 * j + (wordLists == null ? 0 : wordLists.hashCode());
    j = 31 * j + (words == null ? 0 : words.hashCode());
    return j;
  }
  
  public final boolean equals(Object paramObject)
  {
    if (this == paramObject) {
      return true;
    }
    if (paramObject == null) {
      return false;
    }
    if (!(paramObject instanceof WordSlot)) {
      return false;
    }
    WordSlot localWordSlot = (WordSlot)paramObject;
    if (id == null)
    {
      if (localWordSlot.id != null) {
        return false;
      }
    }
    else if (!id.equals(localWordSlot.id)) {
      return false;
    }
    if (rebuildMode != localWordSlot.rebuildMode) {
      return false;
    }
    if (type != localWordSlot.type) {
      return false;
    }
    if (wordListRequired != localWordSlot.wordListRequired) {
      return false;
    }
    if (wordLists == null)
    {
      if (localWordSlot.wordLists != null) {
        return false;
      }
    }
    else if (!wordLists.equals(localWordSlot.wordLists)) {
      return false;
    }
    if (words == null)
    {
      if (localWordSlot.words != null) {
        return false;
      }
    }
    else if (!words.equals(localWordSlot.words)) {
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
    return (type == 1) || (type == 2);
  }
  
  public boolean isGeneric()
  {
    return (type == 4) || (type == 5);
  }
  
  /**
   * A single attached list that needs a full rebuild forces a full rebuild of the whole slot.
   * Example: rebuild mode 2 with two lists, one of which needs a full rebuild, returns 0.
   */
  public int getRebuildType()
  {
    if (rebuildMode != 0) {
      for (WordList localWordList : wordLists) {
        if (localWordList.requiresFullRebuild()) {
          return 0;
        }
      }
    }
    return rebuildMode;
  }
  
  public WordIterator getWords(boolean paramBoolean)
  {
    // Full list iterators are used when the caller asks for them or when the rebuild type works
    // out to 0. Otherwise only each list's changes are walked.
    return new WordIterator(words, wordLists, paramBoolean || getRebuildType() == 0);
  }
  
  public void setWordListRequired(boolean paramBoolean)
  {
    wordListRequired = paramBoolean;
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
   * A list already attached, as judged by equals(), is not added again.
   */
  public void attachWordList(WordList paramWordList)
  {
    if (!wordLists.contains(paramWordList)) {
      wordLists.add(paramWordList);
    }
  }
  
  /**
   * Duplicate words are kept; removeWords later takes out one occurrence per word passed.
   */
  public void addWord(Word paramWord)
  {
    Checker.checkNotNull("word", paramWord);
    words.add(paramWord);
  }
  
  public void addWords(Iterable<Word> paramIterable)
  {
    Checker.checkNotNull("words", paramIterable);
    for (Word localWord : paramIterable) {
      words.add(localWord);
    }
  }
  
  public void removeWords(Iterable<Word> paramIterable)
  {
    Checker.checkNotNull("words", paramIterable);
    for (Word localWord : paramIterable) {
      words.remove(localWord);
    }
  }
  
  /**
   * Clears only the slot's own words, including the seeded words of a generic slot. Attached word
   * lists stay.
   */
  public void clear()
  {
    words.clear();
  }
  
  /**
   * Generic slots write no "words" array; createFromJSON restores their seeded words from the type
   * instead.
   */
  public JSONObject toJSON()
  {
    JSONObjectBuilder localJSONObjectBuilder = new JSONObjectBuilder();
    localJSONObjectBuilder.tryPut("id", id);
    localJSONObjectBuilder.tryPut("slot_type", Integer.valueOf(type));
    localJSONObjectBuilder.tryPut("rebuild_mode", Integer.valueOf(rebuildMode));
    localJSONObjectBuilder.tryPut("requires_wordlist", Boolean.valueOf(wordListRequired));
    if (!isGeneric())
    {
      JSONArrayBuilder localJSONArrayBuilder = new JSONArrayBuilder();
      for (Word localWord : words) {
        localJSONArrayBuilder.put(localWord.toJSON());
      }
      localJSONObjectBuilder.tryPut("words", localJSONArrayBuilder);
    }
    return localJSONObjectBuilder;
  }
  
  /**
   * "id", "slot_type", "rebuild_mode" and "requires_wordlist" are required. "words" is read only
   * for non-generic types.
   */
  public static WordSlot createFromJSON(JSONObject paramJSONObject)
    throws JSONException
  {
    String str = paramJSONObject.getString("id");
    int i = paramJSONObject.getInt("slot_type");
    int j = paramJSONObject.getInt("rebuild_mode");
    WordSlot localWordSlot = new WordSlot(str, i, j);
    boolean bool = paramJSONObject.getBoolean("requires_wordlist");
    localWordSlot.setWordListRequired(bool);
    if (!localWordSlot.isGeneric())
    {
      JSONArray localJSONArray = paramJSONObject.getJSONArray("words");
      int k = localJSONArray.length();
      for (int m = 0; m < k; m++)
      {
        JSONObject localJSONObject = localJSONArray.getJSONObject(m);
        Word localWord = Word.createFromJSON(localJSONObject);
        localWordSlot.addWord(localWord);
      }
    }
    return localWordSlot;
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
  
  /**
   * Walks the slot's words, then each word list, keeping one action ahead of the caller. Only
   * lists drained to their end are recorded as finished.
   */
  public static class WordIterator
  {
    private final LinkedList<Word> pendingWords = new LinkedList();
    private final LinkedList<WordList.ActionIterator> pendingIterators = new LinkedList();
    private final LinkedList<WordList.ActionIterator> finishedIterators = new LinkedList();
    private WordAction next;
    
    private WordIterator(List<Word> paramList, List<WordList> paramList1, boolean paramBoolean)
    {
      if (paramList != null) {
        pendingWords.addAll(paramList);
      }
      if (paramList1 != null) {
        for (WordList localWordList : paramList1) {
          pendingIterators.add(paramBoolean ? localWordList.getFullIterator() : localWordList.getChangesIterator());
        }
      }
      // The first action is fetched here, so a list iterator may already be advanced before
      // getNext is ever called.
      next = advance();
    }
    
    /**
     * Returns null once everything has been walked.
     */
    public WordAction getNext()
    {
      WordAction localWordAction = next;
      if (next != null) {
        next = advance();
      }
      return localWordAction;
    }
    
    public boolean hasNext()
    {
      return next != null;
    }
    
    /**
     * Accepts or discards changes only for lists the walk has fully drained. Drain the iterator
     * before calling this, or the remaining lists get neither.
     */
    public void finished(boolean paramBoolean)
    {
      LinkedList localLinkedList = pendingIterators;
      Iterator localIterator = finishedIterators.iterator();
      while (localIterator.hasNext())
      {
        WordList.ActionIterator localActionIterator = (WordList.ActionIterator)localIterator.next();
        if (paramBoolean) {
          localActionIterator.acceptChanges();
        } else {
          localActionIterator.discardChanges();
        }
      }
    }
    
    // Slot words come first, then the actions of each attached word list in turn
    private WordAction advance()
    {
      if (!pendingWords.isEmpty())
      {
        Word localWord = (Word)pendingWords.remove();
        return localWord != null ? new WordAction(localWord, true) : null;
      }
      while (!pendingIterators.isEmpty())
      {
        WordAction localWordAction = null;
        if (((WordList.ActionIterator)pendingIterators.getFirst()).hasNext()) {
          localWordAction = (WordAction)((WordList.ActionIterator)pendingIterators.getFirst()).next();
        }
        if (localWordAction != null) {
          return localWordAction;
        }
        // An iterator that has no next action, or yields null, counts as drained and moves to the
        // finished list.
        finishedIterators.add(pendingIterators.remove());
      }
      return null;
    }
  }
}
