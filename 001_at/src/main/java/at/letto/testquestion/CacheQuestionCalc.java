/*
 * Memoizes QuestionInfo results per question id and per selector and dataset key, loading misses
 * through tdService into nested concurrent maps.
 */
package at.letto.testquestion;

import at.letto.testquestion.dto.renderedQuestion.QuestionInfo;
import at.letto.tools.LettoConfigDto;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import letto.config.application.ConfigApplication;

/**
 * Cache der für einen Datensatz berechneten Fragen: je Frage die Ergebnisse nach Selektor und
 * Datensatz. Bei mehr als maxSize Fragen wird der Cache geleert.
 */
public class CacheQuestionCalc {
    private final int maxSize;
    public final Map<Integer, Map<String, QuestionInfo>> cache = new ConcurrentHashMap<>();

    public CacheQuestionCalc(int maxSize) {
        this.maxSize = maxSize;
    }

    public QuestionInfo load(int idQuestion, int selektor, String dataset, LettoConfigDto config) {
        // A null dataset and an empty one share a key: selector 3 with a null dataset gives "3:".
        String key = selektor + ":" + (dataset == null ? "" : dataset);
        Map<String, QuestionInfo> infos = cache.get(idQuestion);
        if (infos != null && infos.containsKey(key)) return infos.get(key);
        QuestionInfo q = ConfigApplication.services.tdService.loadQuestionForDataset(idQuestion, selektor, dataset == null ? "" : dataset, config);
        // Null results are not cached, so the next call loads them again.
        if (q == null) return null;
        // The whole map is cleared only when a question id not yet present arrives while maxSize
        // ids are held. Example: with maxSize 2 and ids 1 and 2 cached, loading id 3 empties the
        // map first.
        if (!cache.containsKey(idQuestion) && cache.size() >= maxSize) cache.clear();
        cache.computeIfAbsent(idQuestion, id -> new ConcurrentHashMap<>()).put(key, q);
        return q;
    }

    public void remove(int idQuestion) {
        cache.remove(idQuestion);
    }
}
