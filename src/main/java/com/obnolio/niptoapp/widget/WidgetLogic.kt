package com.obnolio.niptoapp.widget

// Logique PURE du widget : roulement local à minuit, classement local,
// état complet du widget. Uniquement des valeurs immuables.

object WidgetLogic {
    private const val DAY_SECONDS = 86_400.0
    private const val WEEK_SECONDS = 604_800.0

    private val noStreak = StreakPayload(0, 0, false, false)

    /** État local neutre : aucune tâche, score nul, palier novice, série vide. */
    fun empty(nowMs: Long, signedIn: Boolean): WidgetState = WidgetState(
        nowMs = nowMs,
        signedIn = signedIn,
        isPremium = true,
        tasks = emptyList(),
        done = emptyList(),
        score = 0,
        objectiveTarget = null,
        tier = Tier.NOVICE,
        hero = null,
        streak = noStreak,
    )

    /**
     * Classement 100 % local. Pour un payload de type objectif, le classement
     * vient de `Race.objective` ; sinon il est dérivé des `raceRows` du payload,
     * si présents ; sinon le payload reste inchangé.
     */
    fun rank(payload: WidgetPayload): WidgetPayload {
        val weekScore = payload.weekScore ?: 0
        val objective = payload.objective
        if (payload.kind == "objective" && objective != null) {
            val ranked = Race.objective(objective, payload.day?.index ?: 0, weekScore)
            return payload.copy(tier = ranked.tier.key, hero = ranked.hero.payload())
        }
        // Classement équipe local, s'il y a des raceRows à classer.
        val rows = payload.raceRows
        if (rows != null) {
            val ranked = Race.team(rows, weekScore)
            // A null result from `Race.team` leaves the tier and hero unchanged.
            if (ranked != null) {
                return payload.copy(tier = ranked.tier.key, hero = ranked.hero.payload())
            }
        }
        return payload
    }

    /**
     * Roule la journée localement à minuit, au plus 8 jours d'un coup. Chaque
     * jour passé : les tâches passent par `late()`, le fond du jour
     * (`doneToday`) repart vide et la série tombe à 0 sauf si aujourd'hui est
     * fait ou la série en pause. À la frontière de semaine (`nextWeekAt`),
     * l'index du jour, le score et les scores de course repartent à zéro.
     */
    fun rolled(payload: WidgetPayload, nowMs: Long): WidgetPayload {
        var next = payload
        var day = next.day ?: return next
        // `nextAt` and `nextWeekAt` are epoch seconds, so milliseconds are divided here.
        val now = nowMs / 1000.0
        // Jour pas encore terminé : rien à faire.
        if (now < day.nextAt) return next
        var crossed = 0
        // Rolls at most 8 days per call. After 10 missed days, `nextAt` is still in the past, so
        // the next call rolls the remaining 2.
        while (now >= day.nextAt && crossed < 8) {
            crossed += 1
            // Keeps the midnight just crossed, because the week check below compares the old
            // boundary, not the advanced one.
            val at = day.nextAt
            day = day.copy(index = day.index + 1, nextAt = day.nextAt + DAY_SECONDS)
            val streak = next.streak?.let {
                // A pause only shields one rollover; `paused` is cleared either way, and the new day
                // is not done yet.
                val tombe = !it.todayDone && !it.paused
                it.copy(n = if (tombe) 0 else it.n, paused = false, todayDone = false)
            }
            val tasks = next.tasks.map { it.late() }
            next = next.copy(tasks = tasks, streak = streak, doneToday = emptyList())
            if (at >= day.nextWeekAt) {
                // Index goes back to 0 after the increment above, and the week boundary moves by
                // exactly one week.
                day = day.copy(index = 0, nextWeekAt = day.nextWeekAt + WEEK_SECONDS)
                next = next.copy(
                    weekScore = 0,
                    raceRows = next.raceRows?.map { it.copy(score = 0) },
                )
            }
        }
        // Ranks after the rollover so the tier reflects any week reset of the score.
        return rank(next.copy(day = day))
    }

    /**
     * État complet à partir du payload mis en cache, roulé à `nowMs`.
     * `fallbackTier` (dérivé du score/objectif) ne sert que si le payload
     * n'a pas de palier explicite. Sans version (`v`), pas de héros et une
     * série neutre ; avec version mais sans série, pas de série.
     */
    fun state(
        payload: WidgetPayload?,
        nowMs: Long,
        signedIn: Boolean,
        freshness: Freshness = Freshness.Fresh,
    ): WidgetState {
        if (payload == null) return empty(nowMs, signedIn).copy(freshness = freshness)
        val rolled = rolled(payload, nowMs)
        val weekScore = rolled.weekScore ?: 0
        // An explicit tier from the payload wins; without a target, the fallback treats it as 0.
        val tier = Tier.of(rolled.tier) ?: fallbackTier(weekScore, rolled.weekTarget ?: 0)
        val hero = rolled.hero?.let { Hero(it.kind, it.points, Tier.of(it.tier), it.name) }
        val objective = rolled.objective
            ?.takeIf { rolled.kind == "objective" }
            ?.let { Race.objective(it, rolled.day?.index ?: 0, weekScore).target }
        return WidgetState(
            nowMs = nowMs,
            signedIn = signedIn,
            isPremium = rolled.isPremium ?: false,
            tasks = rolled.tasks,
            done = rolled.doneToday ?: emptyList(),
            score = weekScore,
            objectiveTarget = objective,
            tier = tier,
            hero = if (rolled.v == null) null else hero,
            streak = if (rolled.v == null || rolled.streak != null) rolled.streak ?: noStreak else null,
            freshness = freshness,
            planned = rolled.planned ?: true,
        )
    }

    // Score >= objectif -> pro, score/objectif >= 0.5 -> apprenti, sinon
    // novice ; un objectif nul signifie « le moindre progrès ».
    private fun fallbackTier(score: Int, target: Int): Tier = if (target <= 0) {
        if (score > 0) Tier.PRO else Tier.NOVICE
    } else {
        // Example: 30/60 = 0.5 gives apprenti, and 59/60 is still apprenti.
        val pct = score.toDouble() / target
        when {
            pct >= 1.0 -> Tier.PRO
            pct >= 0.5 -> Tier.APPRENTI
            else -> Tier.NOVICE
        }
    }

    private fun Hero.payload(): HeroPayload = HeroPayload(
        kind,
        points,
        tier?.key,
        name,
    )
}
