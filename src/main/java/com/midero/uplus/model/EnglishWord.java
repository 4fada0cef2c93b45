/*
 * Holds an English vocabulary word with its phonetics and meanings, plus two display strings
 * derived from them. setPhonetic and setMeaning each rebuild their cached string at once, so
 * getPhoneticStr and getMeaningStr return text built from the last value passed in. Editing the
 * map or list afterwards leaves the cached text unchanged. Equality, hashing and natural ordering
 * depend only on the word itself, so two entries with the same spelling but different meanings
 * count as one in sets and maps.
 */
package com.midero.uplus.model;

import android.text.TextUtils;

import com.midero.teaching.R;
import com.midero.uplus.util.ResourceCache;
import com.midero.uplus.util.UplusUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class EnglishWord implements Serializable, Comparable<EnglishWord>
{

    public static final String PHONETIC_TYPE_UK = "uk";
    public static final String PHONETIC_TYPE_US = "us";

    public static final String MEANING = "meaning";
    public static final String PART_OF_SPEECH = "part_of_speech";
    private String word;
    private Map<String, String> phonetic;
    /**
     * Stays null until setPhonetic is first called.
     */
    private String phoneticStr = null;
    private List<Map<String, String>> meaning;
    private String meaningStr = null;

    private String mark;

    private boolean isFavor;

    public String getWord()
    {
        return word;
    }

    public void setWord(String word)
    {
        this.word = word;
    }

    public Map<String, String> getPhonetic()
    {
        return phonetic;
    }

    public void setPhonetic(Map<String, String> phonetic)
    {
        this.phonetic = phonetic;
        setPhoneticStr();
    }

    public List<Map<String, String>> getMeaning()
    {
        return meaning;
    }

    public void setMeaning(List<Map<String, String>> meaning)
    {
        this.meaning = meaning;
        setMeaningStr();
    }

    public String getMeaningStr()
    {
        return meaningStr;
    }

    /**
     * Puts each meaning entry on its own line, with the part of speech and a space in front when
     * present, and adds no trailing newline. For entries {part_of_speech: n., meaning: apple} and
     * {meaning: fruit} the result is "n. apple", a newline, then "fruit". An empty or null list
     * gives an empty string.
     */
    private void setMeaningStr()
    {
        if (UplusUtils.isCollectionEmpty(meaning))
        {
            meaningStr = "";
        }
        else
        {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < meaning.size(); i++)
            {
                Map<String, String> m = meaning.get(i);
                String pos = m.get(PART_OF_SPEECH);
                if (!TextUtils.isEmpty(pos))
                {
                    sb.append(pos).append(" ");
                }
                sb.append(m.get(MEANING));

                if (i < meaning.size() - 1)
                {
                    sb.append("\n");
                }
            }
            meaningStr = sb.toString();
        }
    }

    /**
     * Puts the UK form first and the US form second, each after its localized label, with four
     * spaces between them only when both are present. A map with only the US key gives just the US
     * label and value.
     */
    private void setPhoneticStr()
    {
        if (UplusUtils.isMapEmpty(phonetic))
        {
            phoneticStr = "";
        }
        else
        {
            StringBuilder sb = new StringBuilder();
            String pUs = phonetic.get(PHONETIC_TYPE_US);
            String pUk = phonetic.get(PHONETIC_TYPE_UK);
            if (pUk != null)
            {
                sb.append(ResourceCache.getString(R.string.phonetic_uk)).append(pUk);
            }
            if (pUs != null)
            {
                if (sb.length() > 0)
                {
                    sb.append("    ");
                }
                sb.append(ResourceCache.getString(R.string.phonetic_us)).append(pUs);
            }
            phoneticStr = sb.toString();
        }
    }

    public String getPhoneticStr()
    {
        return phoneticStr;
    }

    public String getMark()
    {
        return mark;
    }

    public void setMark(String mark)
    {
        this.mark = mark;
    }

    public boolean isFavor()
    {
        return isFavor;
    }

    public void setFavor(boolean isFavor)
    {
        this.isFavor = isFavor;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Hashes only word, which matches equals, so equal words share a hash.
        result = prime * result + ((word == null) ? 0 : word.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        EnglishWord other = (EnglishWord) obj;
        if (word == null)
        {
            if (other.word != null)
                return false;
        }
        else if (!word.equals(other.word))
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        return "EnglishWord [word=" + word + ", phonetic=" + phonetic + ", phoneticStr=" + phoneticStr + ", meaning=" + meaning + ", meaningStr=" + meaningStr + ", mark=" + mark + "]";
    }

    /**
     * Orders alphabetically by word through String.compareTo. Both words must be non-null, or a
     * NullPointerException is thrown.
     */
    @Override
    public int compareTo(EnglishWord another)
    {
        return word.compareTo(another.word);
    }





}
