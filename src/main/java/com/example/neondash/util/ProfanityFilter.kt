/*
 * Checks names and usernames against a fixed list of case-insensitive regex stems covering
 * Cyrillic and Latin profanity, extremist and drug-related terms. hasProhibitedWords tests every
 * pattern against two forms of the text. One is plain lowercase. The other maps Latin letters,
 * digits and symbols to Cyrillic lookalikes and drops everything outside а–я, a–z and 0–9. The
 * validate functions return a user-facing error message, or null when the input is acceptable.
 */
package com.example.neondash.util

object ProfanityFilter {
    /**
     * The patterns are unanchored, so any longer word that contains a stem also matches.
     */
    private val PROHIBITED_REGEXES = listOf(
        Regex("ху[йиеяю]", RegexOption.IGNORE_CASE),
        Regex("пизд", RegexOption.IGNORE_CASE),
        Regex("еб[аеиоуы]", RegexOption.IGNORE_CASE),
        Regex("бл[яе]", RegexOption.IGNORE_CASE),
        Regex("сук[аио]", RegexOption.IGNORE_CASE),
        Regex("муд[аое]", RegexOption.IGNORE_CASE),
        Regex("гондон", RegexOption.IGNORE_CASE),
        Regex("чмо", RegexOption.IGNORE_CASE),
        Regex("дерьм", RegexOption.IGNORE_CASE),
        Regex("шлюх", RegexOption.IGNORE_CASE),
        Regex("залуп", RegexOption.IGNORE_CASE),
        Regex("дроч", RegexOption.IGNORE_CASE),
        Regex("шмар[аы]", RegexOption.IGNORE_CASE),
        Regex("педик", RegexOption.IGNORE_CASE),
        Regex("пидор", RegexOption.IGNORE_CASE),
        Regex("долбоеб", RegexOption.IGNORE_CASE),
        Regex("уеб", RegexOption.IGNORE_CASE),
        Regex("fuck", RegexOption.IGNORE_CASE),
        Regex("bitch", RegexOption.IGNORE_CASE),
        Regex("shit", RegexOption.IGNORE_CASE),
        Regex("cunt", RegexOption.IGNORE_CASE),
        Regex("dick", RegexOption.IGNORE_CASE),
        Regex("pussy", RegexOption.IGNORE_CASE),
        Regex("asshole", RegexOption.IGNORE_CASE),
        Regex("bastard", RegexOption.IGNORE_CASE),
        Regex("nigger", RegexOption.IGNORE_CASE),
        Regex("nigga", RegexOption.IGNORE_CASE),
        // Политические, террористические и экстремистские
        Regex("террор", RegexOption.IGNORE_CASE),
        Regex("игил", RegexOption.IGNORE_CASE),
        Regex("бомб", RegexOption.IGNORE_CASE),
        Regex("взрыв", RegexOption.IGNORE_CASE),
        Regex("диверс", RegexOption.IGNORE_CASE),
        Regex("фашист", RegexOption.IGNORE_CASE),
        Regex("гитлер", RegexOption.IGNORE_CASE),
        Regex("наци", RegexOption.IGNORE_CASE),
        Regex("свастик", RegexOption.IGNORE_CASE),
        Regex("смертьросси", RegexOption.IGNORE_CASE),
        Regex("смертьвласт", RegexOption.IGNORE_CASE),
        Regex("свержен", RegexOption.IGNORE_CASE),
        Regex("смертн", RegexOption.IGNORE_CASE),
        Regex("теракт", RegexOption.IGNORE_CASE),
        Regex("экстрем", RegexOption.IGNORE_CASE),
        Regex("экстремист", RegexOption.IGNORE_CASE),
        // Наркотики и нелегальные товары
        Regex("наркот", RegexOption.IGNORE_CASE),
        Regex("мефедр", RegexOption.IGNORE_CASE),
        Regex("героин", RegexOption.IGNORE_CASE),
        Regex("кокаин", RegexOption.IGNORE_CASE),
        Regex("спайс", RegexOption.IGNORE_CASE),
        Regex("гашиш", RegexOption.IGNORE_CASE),
        // Продажи нелегальных продуктов и площадки
        Regex("закладк", RegexOption.IGNORE_CASE),
        Regex("гидра", RegexOption.IGNORE_CASE),
        Regex("hydra", RegexOption.IGNORE_CASE),
        Regex("закладчик", RegexOption.IGNORE_CASE),
        Regex("нарко", RegexOption.IGNORE_CASE),
        Regex("соли", RegexOption.IGNORE_CASE)
    )

    /**
     * Each key maps to the Cyrillic letter it resembles or sounds like; characters not listed here
     * are kept unchanged.
     */
    private val LOOKALIKES = mapOf(
        'a' to 'а',
        'b' to 'б',
        'c' to 'с',
        'd' to 'д',
        'e' to 'е',
        'f' to 'ф',
        'g' to 'г',
        'h' to 'х',
        'i' to 'и',
        'j' to 'й',
        'k' to 'к',
        'l' to 'л',
        'm' to 'м',
        'n' to 'н',
        'o' to 'о',
        'p' to 'р',
        'r' to 'р',
        's' to 'с',
        't' to 'т',
        'u' to 'у',
        'v' to 'в',
        'w' to 'в',
        'x' to 'х',
        'y' to 'у',
        'z' to 'з',
        '0' to 'о',
        '1' to 'и',
        '3' to 'з',
        '4' to 'ч',
        '6' to 'б',
        '@' to 'а',
        '$' to 'с'
    )

    /**
     * Example: "XY 1" lowercases to "xy 1" and maps to "ху и", and stripping the space gives
     * "хуи", which the first pattern matches. Letters with no mapping, such as q, stay Latin.
     */
    fun normalize(input: String): String {
        val lowercase = input.lowercase()
        val sb = StringBuilder()
        for (char in lowercase) {
            sb.append(LOOKALIKES[char] ?: char)
        }
        return sb.toString().replace(Regex("[^а-яa-z0-9]"), "")
    }

    fun hasProhibitedWords(text: String?): Boolean {
        if (text.isNullOrBlank()) return false
        
        val lowercase = text.lowercase()
        val normalized = normalize(text)
        
        for (pattern in PROHIBITED_REGEXES) {
            // The Latin patterns can only match the lowercase form, because normalizing turns most
            // Latin letters into Cyrillic. The normalized form catches Cyrillic words spelled with
            // lookalikes or broken up by spaces and punctuation. The loop stops at the first
            // match.
            if (pattern.containsMatchIn(lowercase) || pattern.containsMatchIn(normalized)) {
                return true
            }
        }
        return false
    }

    /**
     * Length is counted after trimming, so surrounding spaces never count toward the 50-character
     * limit.
     */
    fun validateName(name: String): String? {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return "Имя не может быть пустым"
        if (trimmed.length > 50) return "Имя не должно превышать 50 символов"
        if (hasProhibitedWords(trimmed)) return "Имя содержит запрещенные или недопустимые слова"
        return null
    }

    fun validateUsername(username: String): String? {
        // Every "@" is removed before the checks, so "@Bob" becomes "bob", which meets the
        // three-character minimum.
        val clean = username.trim().replace("@", "").lowercase()
        if (clean.length < 3) return "Минимум 3 символа"
        if (clean.length > 24) return "Максимум 24 символа"
        // Only a–z, 0–9 and _ pass this check, but hasProhibitedWords still maps these Latin
        // letters to Cyrillic, so transliterated Cyrillic stems are caught.
        if (!clean.matches(Regex("^[a-zA-Z0-9_]+$"))) return "Только латинские буквы, цифры и _"
        if (hasProhibitedWords(clean)) return "Юзернейм содержит запрещенные слова"
        return null
    }
}
