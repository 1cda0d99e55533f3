/*
 * Decides whether an installed version string is older than a required one by parsing both into
 * integer lists, padding the shorter list with zeros and comparing element by element from the
 * left.
 */
package jp.co.norvemex.smartfleetvehicleusage

class ForceUpdateUtils
{

    /**
     * バージョンチェック
     * @param currentVersion 端末のバージョン
     * @param requiredVersion 強制アップデートが必要なバージョン番号
     *
     * @return true:更新を促す, false:何もせずやり過ごす
     */
    fun isUpdateRequired(currentVersion: String, requiredVersion: String): Boolean
    {
        val requiredVersionInt = versionStringConvertToIntArray(requiredVersion)
        val currentVersionInt = versionStringConvertToIntArray(currentVersion)

        // ゼロパディング
        val diff = requiredVersionInt.size - currentVersionInt.size
        // Padding makes "1.2" equal "1.2.0"; e.g. required 1.3 against current 1.2.5 becomes
        // [1,3,0] against [1,2,5] and returns true at the second element.
        val paddingZero = IntArray(Math.abs(diff)) { 0 }
        if (diff > 0)
        {
            currentVersionInt.addAll(paddingZero.toList())
        }
        else if (diff < 0)
        {
            requiredVersionInt.addAll(paddingZero.toList())
        }

        // バージョン比較
        val zipVersionList = requiredVersionInt.zip(currentVersionInt)
        zipVersionList.forEach()
        {
            if (it.first > it.second)
            {
                return true
            }
            if (it.first < it.second)
            {
                return false
            }
        }
        // Equal versions return false.
        return false
    }

    /**
     * バージョン文字列をInteger型の配列に変換
     * ※ 数値を含まない要素は0とする
     */
    private fun versionStringConvertToIntArray(versionStr: String): ArrayList<Int>
    {
        // Each dot-separated part keeps its first digit run, so "2-beta" is 2 and "rc" is 0.
        return versionStr.split(".").map { Regex("""\d+""").find(it)?.value ?: "0" }.map { it.toInt() }.toCollection(ArrayList())
    }

}
