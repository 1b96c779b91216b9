package com.evtaria.noryokudo.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import androidx.navigation.navDeepLink
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.ui.theme.NKRadius
import com.evtaria.noryokudo.ui.theme.Gold

@Composable
fun AppNav(navController: NavHostController, vm: AppViewModel) {
    // The user StateFlow is collected as Compose state, so this function recomposes whenever the
    // signed-in user changes.
    val user by vm.user.collectAsState()
    // The early return means no NavHost exists until a user is present, and AuthScreen gets an
    // empty callback. Leaving this gate therefore depends only on vm.user becoming non-null, which
    // triggers a recomposition that builds the NavHost.
    if (user == null) {
        AuthScreen {}
        return
    }
    // Every route below, except the home route, renders outside HomeShell, so those screens appear
    // without the bottom tab bar.
    NavHost(navController, startDestination = Routes.HOME) {
        composable(Routes.HOME) { HomeShell(vm, navController) }
        // Các màn nổi (không có tab bar). Edge-to-edge:
        // học tràn toàn màn, chỉ chừa inset cho thanh điều hướng Android.
        composable("lesson/{lessonNo}", arguments = listOf(navArgument("lessonNo") { type = NavType.IntType })) { entry ->
            val no = entry.arguments?.getInt("lessonNo") ?: 1
            // A missing lessonNo argument falls back to lesson 1. Only the navigation-bar inset is
            // applied here, unlike the safeDrawingPadding used on the other full-screen routes.
            Box(Modifier.navigationBarsPadding()) {
                // Review and rapid are pushed on top of the lesson entry, so popping back from
                // them returns to the same lesson.
                LessonScreen(vm, no, onBack = { navController.popBackStack() }, onOpenReview = { navController.navigate(Routes.REVIEW) }, onOpenRapid = { navController.navigate(Routes.RAPID) })
            }
        }
        // safeDrawingPadding insets this screen from all system bars and display cutouts.
        composable(Routes.RAPID) { Box(Modifier.safeDrawingPadding()) { RapidScreen(vm, onBack = { navController.popBackStack() }) } }
        // Deep link "rapid" cũng mở màn Ôn tập.
        composable(
            Routes.REVIEW,
            deepLinks = listOf(
                navDeepLink { uriPattern = "noryokudo://review" },
                navDeepLink { uriPattern = "noryokudo://rapid" }
            )
        ) { Box(Modifier.safeDrawingPadding()) { ReviewScreen(vm, onBack = { navController.popBackStack() }) } }
        // The workers' notifications open the passive screen and the paywall.
        composable("passive", deepLinks = listOf(navDeepLink { uriPattern = "noryokudo://passive" })) {
            // Here the paywall opens as its own "vip" back-stack entry, whereas inside HomeShell
            // it is a local dialog flag. No back callback is passed to this screen.
            Box(Modifier.safeDrawingPadding()) { PassiveScreen(vm, onNeedPro = { navController.navigate("vip") }) }
        }
        // Dismissing the dialog pops the "vip" entry, which reveals whatever destination was
        // beneath it.
        composable("vip", deepLinks = listOf(navDeepLink { uriPattern = "noryokudo://vip" })) { PaywallDialog { navController.popBackStack() } }
    }
}

/**
 * Holds the five-tab scaffold. Tab content is chosen by an index, not by NavHost routes, so
 * switching tabs never changes the NavHost back stack.
 */
@Composable
private fun HomeShell(vm: AppViewModel, navController: NavHostController) {
    // Giữ tab/màn đang mở qua xoay màn hình
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // A null value means the More menu itself is shown. Otherwise it holds one of the string keys
    // produced by MoreScreen.
    var moreScreen by rememberSaveable { mutableStateOf<String?>(null) }
    // The dialog is drawn above whichever tab is showing. Because the flag is saveable, it
    // survives rotation.
    var showPaywall by rememberSaveable { mutableStateOf(false) }
    if (showPaywall) {
        PaywallDialog { showPaywall = false }
    }

    // Back trong tab con của "Thêm" → về lại menu Thêm (không thoát app).
    BackHandler(moreScreen != null) { moreScreen = null }
    // The two enabled conditions never hold at the same time. Back first clears the More
    // sub-screen, then returns to tab 0, and only after that reaches the NavHost or the system.
    BackHandler(moreScreen == null && tab != 0) { tab = 0 }
    Scaffold(
        bottomBar = {
            // 5 tab gốc
            NavigationBar {
                // The indices 0 to 4 used by these items must match the branches of the when
                // below.
                NavigationBarItem(
                    selected = tab == 0,
                    onClick = { tab = 0 },
                    icon = { Icon(NkIcons.course, contentDescription = null) },
                    label = { Text("Khóa học") }
                )
                NavigationBarItem(
                    selected = tab == 1,
                    onClick = { tab = 1 },
                    icon = { Icon(NkIcons.saved, contentDescription = null) },
                    label = { Text("Ôn tập") }
                )
                NavigationBarItem(
                    selected = tab == 2,
                    onClick = { tab = 2 },
                    icon = { Icon(NkIcons.dictionary, contentDescription = null) },
                    label = { Text("Từ điển") }
                )
                NavigationBarItem(
                    selected = tab == 3,
                    onClick = { tab = 3 },
                    icon = { Icon(NkIcons.exam, contentDescription = null) },
                    label = { Text("Thi thử") }
                )
                // Clearing moreScreen on this tap means selecting More shows the menu, even if a
                // sub-screen was open the last time More was left.
                NavigationBarItem(
                    selected = tab == 4,
                    onClick = {
                        tab = 4
                        moreScreen = null
                    },
                    icon = { Icon(NkIcons.more, contentDescription = null) },
                    label = { Text("Thêm") }
                )
            }
        }
    ) { pad ->
        Box(Modifier.padding(pad)) {
            when (tab) {
                // Opening a lesson pushes a NavHost route, so it covers the shell. Review, by
                // contrast, just switches to tab 1, and the rapid callback does nothing from this
                // tab.
                0 -> CourseScreen(
                    vm,
                    onOpenLesson = { no -> navController.navigate(Routes.lesson(no)) },
                    onOpenReview = { tab = 1 },
                    onOpenRapid = {}
                )
                // Back from the review tab returns to the course tab instead of leaving the shell.
                1 -> ReviewScreen(vm, onBack = { tab = 0 })
                // Pro-gated screens only raise showPaywall, and the dialog above handles display
                // and dismissal.
                2 -> DictionaryScreen(vm, onNeedPro = { showPaywall = true })
                3 -> ExamScreen(vm, onNeedPro = { showPaywall = true })
                else -> when (moreScreen) {
                    "listening" -> ListeningScreen(vm, onNeedPro = { showPaywall = true })
                    "reader" -> ReaderScreen(vm, onNeedPro = { showPaywall = true })
                    "passive" -> PassiveScreen(vm, onNeedPro = { showPaywall = true })
                    "writer" -> WriterScreen(vm)
                    "dialogue" -> DialogueScreen(vm, onNeedPro = { showPaywall = true })
                    "conj" -> ConjugationScreen(vm)
                    "diag" -> DiagnosticScreen(vm)
                    "kana" -> KanaScreen(vm)
                    "pron" -> PronunciationScreen(vm)
                    "games" -> GamesScreen(vm, onNeedPro = { showPaywall = true })
                    "rapid" -> RapidScreen(vm, onBack = { moreScreen = null })
                    "saved" -> SavedScreen(vm)
                    "stats" -> StatsScreen(vm)
                    "worksheet" -> WorksheetScreen(vm, onNeedPro = { showPaywall = true })
                    "patterns" -> PatternsScreen(vm, onNeedPro = { showPaywall = true })
                    "settings" -> SettingsScreen(vm)
                    else -> MoreScreen { moreScreen = it }
                }
            }
        }
    }
}

@Composable
private fun MoreScreen(onOpen: (String) -> Unit) {
    // Each pair is a section heading plus its tiles. The last string of each item is the key sent
    // to onOpen, and it must match a branch in HomeShell, or the menu stays shown. Only the
    // worksheet entry passes a fifth argument.
    val sections = listOf(
        "HỌC TẬP" to listOf(
            MoreItem(NkIcons.progress, "Tiến độ", "Thống kê & chuỗi ngày", "stats"),
            MoreItem(NkIcons.saved, "Đã lưu", "Từ & mẫu câu quan trọng", "saved"),
            MoreItem(NkIcons.reader, "Đọc hiểu", "Bài đọc theo level", "reader"),
            MoreItem(NkIcons.comprehension, "Nghe hiểu", "Luyện nghe phản xạ", "listening"),
            MoreItem(NkIcons.dialogue, "Hội thoại", "Giao tiếp tình huống", "dialogue"),
            MoreItem(NkIcons.skim, "Lướt nhanh", "Thẻ ghi nhớ tốc độ", "rapid")
        ),
        "LUYỆN TẬP" to listOf(
            MoreItem(NkIcons.passive, "Học thụ động", "Nghe trong vô thức", "passive"),
            MoreItem(NkIcons.kana, "Bảng chữ Kana", "Hiragana & Katakana", "kana"),
            MoreItem(NkIcons.conjugation, "Chia động từ", "15 thể động từ", "conj"),
            MoreItem(NkIcons.patterns, "Mẫu câu", "Ngữ pháp thông dụng", "patterns"),
            MoreItem(NkIcons.games, "Trò chơi", "Karuta · VocabRush", "games"),
            MoreItem(NkIcons.diagnostic, "Chẩn đoán gốc rễ", "Tìm điểm yếu", "diag")
        ),
        "CÔNG CỤ" to listOf(
            MoreItem(NkIcons.worksheet, "Bài tập", "Phiếu kanji A4 · PDF", "worksheet", true),
            MoreItem(NkIcons.pronunciation, "Phát âm", "Chấm giọng AI", "pron"),
            MoreItem(NkIcons.handwriting, "Luyện viết", "Thứ tự nét Kanji", "writer"),
            MoreItem(NkIcons.settings, "Cài đặt", "Tài khoản & đồng bộ", "settings")
        )
    )
    Column(
        Modifier.fillMaxSize().padding(horizontal = 20.dp).verticalScroll(rememberScrollState())
    ) {
        // The Spacer has no size of its own, so its padding alone sets its height.
        Spacer(Modifier.padding(top = 16.dp))
        Text("Thêm", fontWeight = FontWeight.Bold, fontSize = 19.sp)
        Spacer(Modifier.padding(top = 12.dp))
        // Sections render in list order, each as a heading followed by its rows of tiles.
        for ((title, items) in sections) {
            Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Bold, fontSize = 11.sp, modifier = Modifier.padding(vertical = 8.dp))
            // chunked(2) pairs the tiles row by row. For example, six items give three full rows,
            // while five items would give two full rows and a final row holding one tile.
            items.chunked(2).forEach { row ->
                Row(Modifier.fillMaxWidth().padding(bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Each tile takes weight 1, so the two tiles in a row split its width equally.
                    // A click reports only the item's key.
                    row.forEach { item -> MoreTile(item, Modifier.weight(1f)) { onOpen(item.key) } }
                    // For a single-tile row, this spacer takes the second half of the width,
                    // keeping the lone tile the same size as paired tiles instead of stretching
                    // it.
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
        Spacer(Modifier.padding(bottom = 24.dp))
    }
}

@Composable
private fun MoreTile(item: MoreItem, modifier: Modifier, onClick: () -> Unit) {
    // The caller's modifier, which carries the row weight, is applied before clickable, so the
    // whole card area responds to taps.
    Card(modifier.clickable(onClick = onClick), shape = RoundedCornerShape(NKRadius.card)) {
        Column(Modifier.padding(14.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(36.dp).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f), RoundedCornerShape(NKRadius.control)),
                    contentAlignment = Alignment.Center
                ) { Icon(item.icon, null, Modifier.size(19.dp), tint = MaterialTheme.colorScheme.primary) }
                // The weighted spacer pushes the lock badge to the far right of the icon row, and
                // only items with vip set get the badge.
                if (item.vip) {
                    Spacer(Modifier.weight(1f))
                    Surface(shape = CircleShape, color = Gold.copy(alpha = 0.18f)) {
                        Icon(NkIcons.lock, null, Modifier.padding(5.dp).size(12.dp), tint = Gold)
                    }
                }
            }
            Spacer(Modifier.padding(top = 10.dp))
            // Title and caption are each limited to one line, so tiles in the same row keep
            // matching text heights.
            Text(item.title, fontWeight = FontWeight.Bold, fontSize = 13.sp, maxLines = 1)
            Text(item.caption, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp, maxLines = 1)
        }
    }
}
