/*
 * Classifies a user's support message into an AnswerType and supplies a canned reply for that
 * type. parse tests the text against a fixed sequence of case-insensitive regular expressions and
 * returns the type of the first one that matches. getAnswer then maps that type to its reply text.
 * The two methods share no state, so a caller runs parse and then passes its result to getAnswer.
 * An UNKNOWN result yields an empty reply, which lets callers tell when no reply applies.
 */
package com.zaltatro.utils;

import com.zaltatro.app.Helper;

import java.util.regex.Pattern;

/**
 * Парсинг ответов на вопросы задаваемые в СП
 */
public abstract class AnswerParser {
    /**
     * Получение текста ответа по типу вопроса
     * @param type тип вопроса
     * @return ответ в СП
     */
    public static String getAnswer(AnswerType type){
        // Switching on a null type throws NullPointerException before any case is tested.
        switch (type){
            case FORGOT_PASSWORD:
                return "Восстановить доступ можно только здесь https://zaltatro.ru/restore. Эту ссылку нужно открывать в браузере. Писать это разработчикам Kate нет смысла, мы ведь не имеем отношения к ПР. У нас нет доступа к чужим страницам.";
            case BROKEN:
                // BROKEN deliberately returns the same text as FORGOT_PASSWORD, so a hacked page
                // and a forgotten password get the same reply.
                return "Восстановить доступ можно только здесь https://zaltatro.ru/restore. Эту ссылку нужно открывать в браузере. Писать это разработчикам Kate нет смысла, мы ведь не имеем отношения к ПР. У нас нет доступа к чужим страницам.";
            case CANT_LOGIN:
                return "Если не можете войти можете нажать \"Не могу войти\". Там есть резервный вариант авторизации и множество рекомендаций что можно попробовать сделать в такой ситуации.";
            case NOTIFICATIONS:
                return "Вот наши рекомендации https://zaltatro.ru/pages?oid=-26062647&p=push. Для начала нужно очень внимательно проверить по каждому пункту.";
            case BLOCKED:
                return "Вам нужно зайти на сайт zaltatro.ru чтобы узнать причину и срок блокировки. Писать это разработчикам Kate нет смысла, мы ведь не имеем отношения к ПР. У нас нет доступа к чужим страницам.";
            case MESSAGE_REMOVED:
                return "Не знаю возможно ли это. C таким вопросом нужно обращаться только в техподдержку ПРонтакте zaltatro.ru/support. Эту ссылку нужно открывать в браузере. Писать это разработчикам Kate нет смысла, мы ведь не имеем отношения к ПР. У нас нет доступа к чужим страницам.";
            case CHANGE_NAME:
                return "Если администрация ПРонтакте отменяет вашу заявку на смену имени, то с таким вопросом нужно обращаться только в техподдержку ПРонтакте zaltatro.ru/support. Писать это разработчикам Kate нет смысла, мы ведь не имеем отношения к ПР. У нас нет доступа к чужим страницам.";
            case REMOVE_ACCOUNT:
                return "Удалить свою страницу можно только на сайте zaltatro.ru. Если у вас нет к ней доступа, то его придётся сначала восстановить по ссылке https://zaltatro.ru/restore. Писать это разработчикам Kate нет смысла, мы ведь не имеем отношения к ПР. У нас нет доступа к чужим страницам.";
            case HIDDEN_DIALOGS_PIN:
                return "Если вы забыли пароль от скрытых диалогов, то придётся удалить приложение и установить снова. Тогда пароль сбросится.";
            case REPORT_PAGE:
                return "C таким вопросом нужно обращаться в техподдержку ПРонтакте zaltatro.ru/support. Писать это разработчикам Kate нет смысла, мы ведь не имеем отношения к ПР. У нас нет доступа к чужим страницам.";
            case NEW_OFFLINE:
                return "Возможно у вас не показывает онлайн друзей потому что вы сами выбрали такой режим оффлайн, в котором всё скрыто. Такой режим есть в приложении VK.IM и возможно в в других неофициальных ПР-приложениях.";
            case CHANGE_PHONE:
                return "Привязать страницу к новому номеру телефона можно только на сайте zaltatro.ru. В приложении такой возможности нет. Писать это разработчикам Kate нет смысла, мы ведь не имеем отношения к ПР. У нас нет доступа к чужим страницам.";
            case VIDEO:
                return "Вот наши рекомендации https://zaltatro.ru/page-26062647_55198840. Для начала нужно очень внимательно проверить по каждому пункту.";
            case WHO_SHARED:
                return "ПР давно запретили смотреть кто поделился. От разработчиков Кейт это никак не зависит.";
            // UNKNOWN and any constant without its own case fall through to an empty string, which
            // means there is no canned reply.
            case UNKNOWN:
            default:
                return "";
        }
    }

    /**
     * Парсит текст сообщения, пользователя на предмет понять из него тип вопроса
     * @param text текст сообщения
     * @return тип вопроса или AnswerType.UNKNOWN если ничего не обнаружено
     */
    public static AnswerType parse(String text){
        // The try wraps every match, so any exception ends the scan early with UNKNOWN. A null
        // text also ends this way, because matcher throws on null input.
        try {
            // Each pattern is compiled anew on every call, and the first block that matches wins,
            // so the order of the blocks sets priority. UNICODE_CASE is needed for Cyrillic,
            // because CASE_INSENSITIVE alone folds only ASCII letters. find() looks for the
            // pattern anywhere in the text: "Я забыл свой пароль" matches via "забыл", then "
            // свой", then " парол".
            if (Pattern.compile("(заб[ыуи]л[аи]?|не (знаю|помню|могу вспомнить)|как узнать|восстановить|поменять)( свой)?( старый)? (п[ао]рол(?!ь? (от |для )?скрыт)|доступ к странице|логи)|восс?т[оа]новить (акаунт|страницу)|пароль забыл|пароль сменить", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text).find()) {
                return AnswerType.FORGOT_PASSWORD;
            }
            // Runs after FORGOT_PASSWORD, so "не могу войти, забыл пароль" is classed as a
            // forgotten password. The optional groups mean a bare "не войти" also matches here.
            if (Pattern.compile("не( могу| можу)?( никак)? (войти|зайти)|неверный лог|не можу у в\u0456йти", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text).find()) {
                return AnswerType.CANT_LOGIN;
            }
            // The upper-case alternatives still match lower-case text because of the flags. For
            // example, "не приходят уведомления" matches "НЕ ПРИХОД[Яи]Т" followed by " уведомл".
            if (Pattern.compile("(Перестали (показывать|работать)|Не работают|НЕ ПРИХОД[Яи]Т|перестал[ио] приходить|перестали загружаться|нет)( звук)?( пуш)?( все)? (push-)?(уведомл|оповещени)|приложение не оповещает|Уведомления не приходят|Как починить уведомления", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text).find()) {
                return AnswerType.NOTIFICATIONS;
            }
            if (Pattern.compile("разблокировать( мо[юй])? (страницу|аккаунт)|меня (заморозили|заблокировали)|(заблокировали|заморозили|заморозила) страницу|вдруг заблокировали|страницу (заблокировали|заморозили)|заблокировалась моя страница|когда мою страницу разморозят|как мне разморозить", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text).find()) {
                return AnswerType.BLOCKED;
            }
            // This is a plain substring test, so "взломали" matches as well. Because it sits after
            // BLOCKED, "страницу заблокировали, взломали" is classed as BLOCKED.
            if (Pattern.compile("взломана|взломал", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text).find()) {
                return AnswerType.BROKEN;
            }
            // For example, "верните пожалуйста удалённые сообщения" matches "верните", then "
            // пожалуйста", then " удалённые", then " сообщения".
            if (Pattern.compile("уд[ао]лила? переписку|восстановление беседы|(воо?сс?т[ао]новит[ье]|верните)( пожалуйста)?( удал[ёе]нн(ую|ые))?( мою)?( все)?( смс)? (переписку|сообщения|диалог)|удалённый диалог|удалила? (важный )?диалог", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text).find()) {
                return AnswerType.MESSAGE_REMOVED;
            }
            // For example, "не могу сменить фамилию" matches the "(не ?могу|…) (с|из|по)мен[ия]ть"
            // branch.
            if (Pattern.compile("неправильно написала( своё)? (фамилию|имя)|поменяться имя|(не ?могу|нельзя|не дают|хочу|хотела|не разрешают) (с|из|по)мен[ия]ть( своё)? (фамилию|имя)|исправил фамилия|не могу сменить своё Имя|заявка( на смену (фамилии|имени))? отклонена|Не могу псевдоним сменить|поменяйте имя|причина отказа смены фамилии|Почему не меняет имя|Как изменить имя", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text).find()) {
                return AnswerType.CHANGE_NAME;
            }
            // This block must stay ahead of REPORT_PAGE. "удалите мою страницу" stops here as the
            // user's own page, while "удалите эту страницу" misses every alternative and falls
            // through to REPORT_PAGE.
            if (Pattern.compile("удалить страницу|удалить свой аккаунт|заморозить мою старую страницу|удалить старую страницу|у[дл]алите( пожалуйста)? мо[йю] (страницу|старый аккаунт)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text).find()) {
                return AnswerType.REMOVE_ACCOUNT;
            }
            // FORGOT_PASSWORD is tested earlier, but its pattern skips a password followed by
            // "от/для скрытых", so "забыл пароль от скрытых диалогов" reaches this block.
            if (Pattern.compile("(не помню |забылa? |восстановить |снести )?(пароль|пин(-? ?код)?) (от |для )?скрытых (диалогов|сообщений)|забыл Пин|Забыла пин код, чтобы открыть скрытые сообщения|поставил пароль на сообщения и забыл|убрать скрытые диалоги", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text).find()) {
                return AnswerType.HIDDEN_DIALOGS_PIN;
            }
            // "удалит[ье]" covers both "удалить" and "удалите". The optional space before the
            // object group lets "удалите эту страницу" match as "удалите", " ", "эту", "
            // страницу".
            if (Pattern.compile("(удалит[ье]|заблокир(овать|уйте))( пожалуйста)?( вот)? ?(эту|этого|мою старую|этой)? (страничку|человека|страницу|фейк|фото)|таки группы нужно удалять|человек распространяет рассылку", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text).find()) {
                return AnswerType.REPORT_PAGE;
            }
            // The " ?,?" part allows an optional space and then an optional comma after the verb.
            // For example, "не вижу друзей онлайн" matches directly.
            if (Pattern.compile("не (показывает|видно|отображается|вижу|виден|могу видеть) ?,?(кто во скоко сидел|друзей онлайн|онлайн друзей|последнее время прибывания|кто когда был онлайн|время появления в сети|последнюю дату|никого онлайн|друзей которые находятся в сети|статус в сети|когда человек был в сети|время на странице собеседника когда он был)|друзья и подписчики \"не в сети\"", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text).find()) {
                return AnswerType.NEW_OFFLINE;
            }
            if (Pattern.compile("(сменила?|поменять|потеряла?) номер телефона|привязать страницу к новому номеру|изменить на новый номер телефона", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text).find()) {
                return AnswerType.CHANGE_PHONE;
            }
            // There are two branches, one with the verb before the noun and one with the noun
            // first. "не открываются видео" fits the first branch, since "открываю?е?ть?с?я?"
            // spells "открываются". "видео не загружает" fits the second branch, which needs
            // nothing after the verb.
            if (Pattern.compile("(не|Перестал[ио]|невозможно|не получается|не могу|хочу)( теперь)? (воспроиз?вод[ия]ть?с?я?|открываю?е?ть?с?я?|работает|груз(ит|ятся)|проигрывает|смотреть|показывает|загружает|воспроизвести|просматривать|посмотреть|игр[аю]ет|проигрываться)( некоторые)? (видео|фильмы)|видео( здесь)? (не|Перестал[ио]|невозможно|не получается|не могу|хочу) (воспроиз?вод[ия]ть?с?я?|открываю?е?ть?с?я?|работает|груз(ит|ятся)|проигрывает|смотреть|показывает|загружает|воспроизвести|просматривать|посмотреть|игр[аю]ет|проигрываться)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text).find()) {
                return AnswerType.VIDEO;
            }
            // Tested last, so a message that also complains about video is classed as VIDEO.
            if (Pattern.compile("кто поделился|кто делал репост", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text).find()) {
                return AnswerType.WHO_SHARED;
            }
        } catch (Throwable e){
            // The error is printed and passed to Helper.reportError, and then control falls
            // through to the UNKNOWN return.
            e.printStackTrace();
            Helper.reportError(e);
        }
        // Reached when no pattern matched or when matching threw.
        return AnswerType.UNKNOWN;
    }
}
