/*
 * Maps server status codes to Russian display labels (label) and to color names (color). Both
 * switch on the same codes and fall back to a generic label and to gray for anything unlisted.
 */
package ru.zenrevio.client;

final class StatusCatalog {
    /**
     * Matching is exact and case-sensitive: "PAID" is listed but "paid" falls to the default,
     * which says no confirmed data exists. A null status throws NullPointerException from the
     * string switch.
     */
    static String label(String status) {
        switch (status) {
            case "UNPAID": return "Не оплачен";
            case "PAID": return "Оплачен";
            case "CLOSED": return "Подтверждён";
            case "REFUNDED": return "Возвращён";
            // Both spellings of the refunded status get the same label.
            case "refunded": return "Возвращён";
            case "PARTIALLY_REFUNDED": return "Частичный возврат";
            case "pending": return "В очереди";
            case "running": return "Выполняется";
            case "complete": return "Завершено";
            case "failed": return "Ошибка";
            case "dead_letter": return "Повторы исчерпаны";
            case "quarantine": return "Завершение доступа";
            case "active": return "Активна";
            case "paused": return "На обслуживании";
            case "manual_stop": return "Завершена администратором";
            case "expiry": return "Завершена";
            case "refund": return "Возврат";
            case "uncertain": return "Результат не подтверждён";
            case "lp": return "Обнаружен ЛП";
            case "review": return "Требует проверки";
            case "sent": return "Отправлено";
            case "credit": return "Часы сохранены";
            case "clear": return "Не обнаружен";
            case "stale": return "Данные устарели";
            case "verified": return "Результат подтверждён";
            case "applied": return "Начислено";
            case "reservation_expired": return "Резерв истёк";
            case "cancelled": return "Отменено";
            case "checking": return "Проверяется";
            case "accepted": return "Запрос принят, результат не подтверждён";
            case "waiting_match": return "Ожидает проверки матча";
            case "sending": return "Отправляется";
            case "deleted": return "В архиве";
            case "blocked": return "Заблокирован";
            case "free": return "Свободен";
            case "busy": return "В аренде";
            case "reserved": return "В резерве";
            case "disabled": return "Отключено";
            case "ignored": return "Требует привязки";
            default: return "Нет подтверждённых данных";
        }
    }

    /**
     * Only codes listed here get green, blue, amber or red. Label-only codes such as UNPAID,
     * cancelled, deleted, disabled, expiry, manual_stop and reservation_expired return gray.
     * refund is amber while refunded is green.
     */
    static String color(String status) {
        switch (status) {
            case "CLOSED": case "REFUNDED": case "refunded": case "verified": case "applied": case "clear": case "sent": case "active": case "complete": case "free": return "green";
            case "busy": case "PAID": case "running": case "sending": return "blue";
            case "uncertain": case "review": case "credit": case "refund": case "PARTIALLY_REFUNDED": case "quarantine": case "stale": case "reserved": case "paused": case "waiting_match": case "pending": return "amber";
            case "failed": case "dead_letter": case "lp": case "blocked": return "red";
            // checking and accepted are blue like the in-progress line above, and ignored below is
            // amber like the waiting line; their colors are the same as if they sat in those
            // lines.
            case "checking": case "accepted": return "blue";
            case "ignored": return "amber";
            default: return "gray";
        }
    }
}
