/*
 * Builds and sends candidate short messages for information collection invites. Each entry point
 * loads pre-enrollment records by id, passes their mobiles to RegisterUserUtil.registerUser to get
 * a map keyed by mobile whose values fill the password slot, and reads invite finish dates into an
 * id-to-date map. These two maps feed replaceTextParam, which fills the placeholders of a
 * localized template with the person's name, company short name, mobile, password, login address
 * and finish date. The status path also saves a footprint record and resends the invite before
 * messaging, while the remind paths return a per-id result map. Sending goes through
 * MessageServiceHelper.
 */
package kd.hr.heo.formplugin.web.infocollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.heo.business.basedata.FootPrintRecodeServiceHelper;
import kd.hr.heo.business.register.dataservice.PreEnrollServiceHelper;
import kd.hr.heo.business.register.dataservice.SendRegisterinviteServceHelper;

/**
 * Holds only static helpers; MOBILE is both the record field read for the phone and, with MESSAGE,
 * a key of each per-recipient map that sendShortMessage(List) consumes.
 */
public class SendMessage {
    //消息
    public static final String MESSAGE="message";
    //手机
    public static final String MOBILE="mobile";

    private static final Log logger=LogFactory.getLog(SendMessage.class);

    /**
     * Private so the class is used only through its static methods.
     */
    private SendMessage() {
    }

    /**
     * 通过发送邀约人员状态,执行不同的发送短信的逻辑
     *
     * @param preonboardInfoIds 人员信息采集登记表的id
     */
    public static void sendShortMassageByStatus(Object[] preonboardInfoIds){
        // Records, phones, the registration map and finish dates are built once for all ids before
        // the loop; each record is then handled on its own.
        DynamicObject[] preonboardInfos=PreEnrollServiceHelper.getPreEenrollInfo(preonboardInfoIds);

        String[] phones=getPhone(preonboardInfos);

        Map<String, Object> registerHashMap=RegisterUserUtil.registerUser(phones);

        Map<Long, String> finishDateHashMap=getDate(preonboardInfoIds);
        String message="";
        for(DynamicObject imp : preonboardInfos) {
            //发送邀约的关联人员状态
            String status=imp
                    .getString("preenrollstatus.id");
            // Status 1030 skips the record with no footprint and no message; 1040 gets the
            // template asking the candidate to complete onboarding details, and every other status
            // gets the template for viewing the pre-archive, both carrying the changed login
            // credentials.
            switch (status) {
                case "1030":
                    //该状态跳过
                    continue;
                case "1040":
                    message=ResManager
                            .loadKDString("变更提醒：Hi，{名称},欢迎加入{企业简称}！你的登录凭证已发生改变，请使用手机号："
                                            + "{手机号}，密码：{密码}，登录：{候选人登录地址}，完善你的入职个人信息哦！邀约在{完成日期}"
                                            + "前有效，请尽快完成登记并提交，谢谢！",
                                    "SendMessage_8",
                                    "hr-heo-formplugin");
                    break;
                default:
                    message=ResManager
                            .loadKDString("变更提醒：Hi，{名称},欢迎加入{企业简称}！你的登录凭证已发生改变，如需查看你的预档案，请于{完成"
                                            + "日期}前使用手机号：{手机号}，密码：{密码}，登录：{候选人登录地址} 查看，谢谢！",
                                    "SendMessage_10",
                                    "hr-heo-formplugin");
            }

            //查询邀约记录
            Object[] impIds={imp.getPkValue()};
            DynamicObject[] registerInvites=SendRegisterinviteServceHelper
                    .getRgisterInvite(impIds);
            // The invite lookup, footprint save and invite send take the current record only.
            FootPrintRecodeServiceHelper
                    .saveBPRecord(impIds, "1040", "1");
            // Nothing is sent unless the record has an invite; its isexpired flag carries over.
            if(registerInvites != null && registerInvites.length > 0) {
                // When a record has several invites, only the first one's isexpired flag is
                // passed.
                SendRegisterinviteServceHelper
                        .sendCollRegisterInvite(impIds, finishDateHashMap,
                                registerInvites[0].getBoolean("isexpired"));
                // The current record is messaged with the template chosen for its status.
                sendShortMassageModel(finishDateHashMap, new DynamicObject[]{imp}, registerHashMap,
                        message);
            }

        }
    }


    /**
     * 邀约发送信息组装
     *
     * @param finishDateHashMap 预入职人员id和完成时间
     * @param preonboardInfos   预入职人员信息数组
     * @param registerHashMap   手机号和密码的map
     */
    public static void sendShortMassageModel(Map<Long, String> finishDateHashMap,
                                             DynamicObject[] preonboardInfos, Map<String, Object> registerHashMap,
                                             String message){
        // An empty template or a null array sends nothing; an empty array reaches
        // sendShortMessage(List) as an empty list and also sends nothing.
        if(HRStringUtils.isEmpty(message) || preonboardInfos == null){
            return;
        }
        //构建出消息内容与手机号的map
        List<Map<String, String>> sendList=
                Stream.of(preonboardInfos).map(dynamicObject -> changeToMap(dynamicObject, registerHashMap, finishDateHashMap,
                        message)).collect(Collectors.toList());
        //发送短信
        sendShortMessage(sendList);
    }



    /**
     * 手机和信息组成map
     *
     * @param preonboardInfo  人员信息数据
     * @param registerHashMap 关联的信息的密码
     * @param message         信息
     * @return map(手机号和信息)
     */

    public static Map<String, String> changeToMap(DynamicObject preonboardInfo,
                                                  Map<String, Object> registerHashMap,
                                                  Map<Long, String> finishDateHashMap,
                                                  String message){
        Map<String, String> map=new HashMap<>();
        map.put(MOBILE, preonboardInfo.getString(MOBILE));
        // Placeholders are filled before the registration check, so the text is built even for a
        // record whose mobile is then replaced.
        String msg=replaceTextParam(message, preonboardInfo, finishDateHashMap, registerHashMap);
        map.put(MESSAGE, msg);
        // A record whose mobile has no registerHashMap entry is treated like a failed
        // registration and is not sent.
        Object registerValue=registerHashMap.get(preonboardInfo.get(MOBILE));
        if(registerValue == null || "failed".equals(registerValue)){
            logger.error("Failed to register information"+preonboardInfo.get(MOBILE));
            //取消发送
            map.put(MOBILE, "failed");
        }
        return map;
    }

    /**
     * Sends the reminder template to each record whose mobile has a registerHashMap entry and
     * returns a map from record id to "success" or to the localized warning that the collection
     * account is not generated yet. Messages are gathered in sendList and sent together after the
     * loop, each through the phone-number check in sendShortMessage(String, String).
     */
    public static Map<String, String> sendShortMassageRemind(Object[] preonboardInfoIds){
        DynamicObject[] preonboardInfos=PreEnrollServiceHelper.getPreEenrollInfo(preonboardInfoIds);

        String[] phones=getPhone(preonboardInfos);

        Map<String, Object> registerHashMap=RegisterUserUtil.registerUser(phones);

        Map<Long, String> finishDateHashMap=getDate(preonboardInfoIds);
        Map<String, String> result=new HashMap<>(10);
        String message="";
        Map<String, String> tmpMap=null;
        List<Map<String, String>> sendList=new ArrayList<>();
        for(DynamicObject imp : preonboardInfos) {
            // A missing entry means no account for this mobile yet, so the record gets the warning
            // and no message.
            if(registerHashMap.get(imp.getString(MOBILE)) == null){
                logger.info("Failed query this mobile:"+imp.getString(MOBILE));
                result.put(imp.getString("id"), ResManager
                        .loadKDString("检测到该人员信息采集账号还未生成，请稍后再提醒或再次发送邀约！", "SendMessage_11",
                                "hr-heo-formplugin"));
            }else{
                //组装提醒短信
                message=ResManager
                        .loadKDString("温馨提醒： Hi，{名称}，欢迎加入{企业简称}！请于{完成日期}前使用手机号"
                                        + "{手机号}，密码{密码}，登录 {候选人登录地址}，完善你的入职个人信息，谢谢！",
                                "SendMessage_12", "hr-heo-formplugin");

                // The password slot is filled from the same registration entry checked above, so
                // here it is never the text null.
                message=replaceTextParam(message, imp, finishDateHashMap, registerHashMap);
                tmpMap=new HashMap<>(2);
                tmpMap.put(MOBILE, imp.getString(MOBILE));
                tmpMap.put(MESSAGE, message);
                sendList.add(tmpMap);
                result.put(imp.getString("id"), "success");
            }
        }

        //发送消息
        sendShortMessage(sendList);
        return result;
    }


    /**
     * Maps that checkMapIsEmpty rejects (missing mobile or message) are skipped; the rest are sent
     * one recipient at a time.
     */
    public static void sendShortMessage(List<Map<String, String>> mapList){
        if(mapList == null || mapList.isEmpty()){
            return;
        }
        for(Map<String, String> map : mapList) {
            if(!checkMapIsEmpty(map)){
                continue;
            }
            //给每个人发送短信
            sendShortMessage(map.get(MOBILE), map.get(MESSAGE));
        }
    }
    /**
     * Same checks, template and result values as sendShortMassageRemind, but each message goes out
     * at once inside the loop through sendShortMessage2, which has no phone-number validity check.
     */
    public static HashMap<String, String> sendShortMassageRemindTSP(Object[] preonboardInfoIds){
        DynamicObject[] preonboardInfos=PreEnrollServiceHelper.getPreEenrollInfo(preonboardInfoIds);

        String[] phones=getPhone(preonboardInfos);

        Map<String, Object> registerHashMap=RegisterUserUtil.registerUser(phones);

        Map<Long, String> finishDateHashMap=getDate(preonboardInfoIds);
        HashMap<String, String> result=new HashMap<>(10);
        String message="";

        for(DynamicObject imp : preonboardInfos) {
            if(registerHashMap.get(imp.getString(MOBILE)) == null){
                logger.info("Failed query this mobile:"+imp.getString(MOBILE));
                result.put(imp.getString("id"), ResManager
                        .loadKDString("检测到该人员信息采集账号还未生成，请稍后再提醒或再次发送邀约！", "SendMessage_11",
                                "hr-heo-formplugin"));
            }else{
                //组装提醒短信
                message=ResManager
                        .loadKDString("温馨提醒： Hi，{名称}，欢迎加入{企业简称}！请于{完成日期}前使用手机号"
                                        + "{手机号}，密码{密码}，登录 {候选人登录地址}，完善你的入职个人信息，谢谢！",
                                "SendMessage_12", "hr-heo-formplugin");

                message=replaceTextParam(message, imp, finishDateHashMap, registerHashMap);
                // getList wraps the single mobile, so each ShortMessageInfo here has one
                // recipient.
                sendShortMessage2(getList(imp, MOBILE), message);
                result.put(imp.getString("id"), "success");
            }
        }
        return result;
    }

    /**
     * Sends one text to every mobile in the list as a single ShortMessageInfo; a null or empty
     * list, or empty text, sends nothing.
     */
    public static void sendShortMessage2(List<String> mobiles, String msg){
        if(mobiles == null || mobiles.isEmpty() || HRStringUtils.isEmpty(msg)){
            return;
        }

        ShortMessageInfo shortMessage=new ShortMessageInfo();
        shortMessage.setPhone(mobiles);
        shortMessage.setMessage(msg);
        MessageServiceHelper.sendShortMessage(shortMessage);
    }

    /**
     * 将接收人的指定字段值放到list中
     *
     * @param preonboardInfo 人员信息
     * @param param          字段标识
     */
    private static ArrayList<String> getList(DynamicObject preonboardInfo, String param){
        // The list always holds exactly one element, the field value as read.
        ArrayList<String> emails=new ArrayList<>();
        emails.add(preonboardInfo.getString(param));
        return emails;
    }

    /**
     * Returns true only when the map is non-empty and both its mobile and message values are
     * non-empty; sendShortMessage(List) skips the map on false.
     */
    private static boolean checkMapIsEmpty(Map<String, String> checkdata){
        if(checkdata == null || checkdata.isEmpty()){
            return false;
        }
        if(HRStringUtils.isEmpty(checkdata.get(MOBILE))){
            // 接收方手机不能为空，信息不能为空
            return false;
        }
        return !HRStringUtils.isEmpty(checkdata.get(MESSAGE));
    }

    /**
     * Numbers that StringUtils.isPhoneNumberValid rejects are dropped silently; a valid phone with
     * empty text is dropped through the null return of assumbleSendShortMessage.
     */
    public static void sendShortMessage(String phone, String sendMsg){
        if(!StringUtils.isPhoneNumberValid(phone)){
            return;
        }
        ShortMessageInfo shortMessage=assumbleSendShortMessage(phone, sendMsg);
        if(shortMessage == null){
            return;
        }
        MessageServiceHelper.sendShortMessage(shortMessage);
    }

    private static ShortMessageInfo assumbleSendShortMessage(String phone, String sendMsg){
        if(HRStringUtils.isEmpty(phone) || HRStringUtils.isEmpty(sendMsg)){
            return null;
        }
        List<String> list=new ArrayList<>(1);
        list.add(phone);
        ShortMessageInfo shortMessage=new ShortMessageInfo();
        shortMessage.setPhone(list);
        shortMessage.setMessage(sendMsg);
        return shortMessage;
    }


    /**
     * 替换短信和邮件中的参数
     *
     * @param templateText  带参数的信息模板(需要替换的文本)
     * @param preonboardObj 人员信息表中的人员对象
     * @return 替换参数后的文本
     */
    public static String replaceTextParam(String templateText,
                                          DynamicObject preonboardObj, Map<Long, String> finishDateHashMap,
                                          Map<String, Object> registerHashMap){
        // A null record yields an empty string.
        if(preonboardObj == null){
            return "";
        }

        // The current request's locale picks the placeholder set: only exactly en_US takes the
        // English path, and every other locale, other English variants included, takes the Chinese
        // one.
        String localLang=
                String.valueOf(RequestContext.get().getLang().getLocale());
        if("en_US".equals(localLang)){
            //英文
            return replaceTextForParmForUS(templateText, preonboardObj, finishDateHashMap,
                    registerHashMap);
        }else{
            return replaceTextForParmForCN(templateText, preonboardObj, finishDateHashMap,
                    registerHashMap);
        }
    }


    /**
     * 以中文为优先进行消息模板替换
     *
     * @param templateText  短信或者微信模板中的文本
     * @param preonboardObj 人员信息
     * @return 替换后的文本
     */
    private static String replaceTextForParmForCN(String templateText,
                                                  DynamicObject preonboardObj, Map<Long, String> finishDateHashMap,
                                                  Map<String, Object> registerHashMap){
        // Each token is loaded through ResManager so it matches the template as loaded in the same
        // language; the name and password tokens are lower-cased before matching. String.replace
        // swaps every occurrence, so a token used twice is filled twice.
        templateText=templateText
                .replace(ResManager.loadKDString("{名称}", SENDMESSAGE_2, HEO_FORM_PLUGIN).toLowerCase(),
                        preonboardObj.getString("name"));
        //企业简称
        templateText=templateText.replace(ResManager.loadKDString("{企业简称}",SENDMESSAGE_3, HEO_FORM_PLUGIN),
                preonboardObj.getString("acompany.simplename"));
        //手机号
        templateText=templateText.replace(ResManager.loadKDString("{手机号}",SENDMESSAGE_4, HEO_FORM_PLUGIN),
                preonboardObj.getString(MOBILE));
        //密码
        templateText=templateText.replace(ResManager.loadKDString("{密码}", SENDMESSAGE_5, HEO_FORM_PLUGIN).
                        toLowerCase(),
                String.valueOf(registerHashMap.get(preonboardObj.getString(MOBILE))));
        //候选人登录地址
        templateText=templateText.replace(ResManager.loadKDString("{候选人登录地址}", SENDMESSAGE_6,HEO_FORM_PLUGIN),
                getLoginAddress(Long
                        .valueOf(preonboardObj.getLong("templateid"))));
        //完成日期
        templateText=templateText.replace(ResManager.loadKDString("{完成日期}", SENDMESSAGE_7,HEO_FORM_PLUGIN),
                finishDateHashMap.get(preonboardObj.get("id")));
        return templateText;
    }


    /**
     * 替换英文
     */
    private static  String replaceEnglishWord(String replaceWord,String resourceId){
        //replaceWord是需要被替换的值
        //resourceId 对应资源的编号
        if(HRStringUtils.isEmpty(replaceWord) || HRStringUtils.isEmpty(resourceId)){
            // An empty word or id returns the word unchanged, so replace then looks for the
            // Chinese token itself.
            return replaceWord;
        }
        // Name, password and login address tokens come from ResManager, lower-cased; company short
        // name, mobile and completion date use fixed English tokens; any other id returns the
        // ResManager text as is. For example "{企业简称}" with SendMessage_3 becomes "{company short
        // name}", which replaceTextForParmForUS then swaps for the company's short name.
        if(SENDMESSAGE_2.equals(resourceId) || SENDMESSAGE_5.equals(resourceId)
                || SENDMESSAGE_6.equals(resourceId)){
            return ResManager.loadKDString(replaceWord,resourceId, HEO_FORM_PLUGIN).toLowerCase();
        }
        if(SENDMESSAGE_3.equals(resourceId)){
            return "{company short name}";
        }
        if(SENDMESSAGE_4.equals(resourceId)){
            return "{mobile phone number}";
        }
        if(SENDMESSAGE_7.equals(resourceId)){
            return "{completion date}";
        }
        return ResManager.loadKDString(replaceWord,resourceId, HEO_FORM_PLUGIN) ;
    }

    /**
     * 以英文为优先语言进行文本替换
     *
     * @param templateText  短信或者微信模板中的文本
     * @param preonboardObj 人员信息
     * @param finishDateHashMap 预入职人员id和完成时间的哈希表
     * @param registerHashMap 手机号和密码的哈希表
     * @return 替换后的文本
     */
    private static String replaceTextForParmForUS(String templateText,
                                                  DynamicObject preonboardObj, Map<Long, String> finishDateHashMap,
                                                  Map<String, Object> registerHashMap){
        // Same six substitutions as the Chinese path, in the same order, but each token is first
        // mapped by replaceEnglishWord, so an English template must spell tokens exactly as that
        // method returns them, such as {mobile phone number}.
        templateText=templateText.replace(replaceEnglishWord("{名称}",SENDMESSAGE_2),
                preonboardObj.getString("name"));
        //企业简称
        templateText=
                templateText.replace(replaceEnglishWord("{企业简称}",SENDMESSAGE_3)
                        , preonboardObj.getString("acompany.simplename"));
        //手机号
        templateText=templateText.replace(replaceEnglishWord("{手机号}",SENDMESSAGE_4),
                preonboardObj.getString(MOBILE));
        //密码
        templateText=templateText.replace(replaceEnglishWord("{密码}",SENDMESSAGE_5)
                        , String.valueOf(registerHashMap.get(preonboardObj.getString(MOBILE))));
        //候选人登录地址
        templateText=
                templateText.replace(replaceEnglishWord("{候选人登录地址}",SENDMESSAGE_6)
                        , getLoginAddress(Long
                                .valueOf(preonboardObj.getLong("templateid"))));
        //完成日期
        templateText=templateText.replace(replaceEnglishWord("{完成日期}",SENDMESSAGE_7)
                ,finishDateHashMap.get(preonboardObj.get("id")));
        return templateText;
    }

    /**
     * 根据人员id获取邀约记录的完成日期
     *
     * @param preonboardInfoIds 人员信息id的集合
     * @return 预入职人员id和完成日期的map
     */
    private static HashMap<Long, String> getDate(Object[] preonboardInfoIds){
        // Keyed by preonbrd.id with finishdate as yyyy-MM-dd text; when two invites share a
        // person, the later one in the array overwrites the earlier, and ids without an invite get
        // no entry.
        HashMap<Long, String> hashMap=new HashMap<>(16);
        DynamicObject[] rgisterInvites=SendRegisterinviteServceHelper
                .getRgisterInvite(preonboardInfoIds);
        for(DynamicObject rgisterInvite : rgisterInvites) {
            //邀约记录
            hashMap.put(rgisterInvite
                            .getLong("preonbrd.id"),
                    HRDateTimeUtils
                            .format(rgisterInvite.getDate("finishdate"),
                                    "yyyy-MM-dd"));
        }
        return hashMap;
    }

    /**
     * 获取数组类型的手机号
     *
     * @param preonboardInfos 人员信息
     * @return 邀约人员对应的手机号
     */
    private static String[] getPhone(DynamicObject[] preonboardInfos){
        // Same length and order as the input, one mobile per record; the array must not be null.
        String[] phones=new String[preonboardInfos.length];
        int index=0;
        for(DynamicObject preonboardInfo : preonboardInfos) {
            phones[index]=preonboardInfo.getString(MOBILE);
            index+=1;
        }
        return phones;
    }

    /**
     * 候选人登录地址
     *
     * @return 地址的拼接
     */
    private static String getLoginAddress(Long templateId){
        StringBuilder stringBuilder =new StringBuilder();
        stringBuilder.append(UrlService.getDomainContextUrl());
        // The account id appears twice, in the query string before the # and again in the fragment
        // route that names the form.
        stringBuilder.append("?userId=guest&").append("accountId=");
        stringBuilder.append(RequestContext.get().getAccountId());
        stringBuilder.append("#/dform?").append("accountId=");
        stringBuilder.append(RequestContext.get().getAccountId());
        stringBuilder.append("&appNumber=heo");
        // A null, 0 (no template chosen) or 1000 template id opens heo_portal. Any other id opens
        // heo_colltemplate_login.
        if(!HRObjectUtils.equals(templateId, 1000L) && templateId != null && templateId != 0L){
            stringBuilder.append("&formId=heo_colltemplate_login");
        }else{
            stringBuilder.append("&formId=heo_portal");
        }
        // The id is appended in both branches: template id 5 ends the URL with
        // "&appNumber=heo&formId=heo_colltemplate_login&templateId=5", while 0 ends it with
        // "&formId=heo_portal&templateId=0".
        stringBuilder.append("&").append("templateId").append('=').append(templateId);
        return stringBuilder.toString();
    }

    /**
     * Resource project and the resource ids of the six placeholder tokens; replaceEnglishWord
     * switches on these ids, so each must match its resource entry.
     */
    private static final String HEO_FORM_PLUGIN="hr-heo-formplugin";
    private static final String SENDMESSAGE_2="SendMessage_2";
    private static final String SENDMESSAGE_3="SendMessage_3";
    private static final String SENDMESSAGE_4="SendMessage_4";
    private static final String SENDMESSAGE_5="SendMessage_5";
    private static final String SENDMESSAGE_6="SendMessage_6";
    private static final String SENDMESSAGE_7="SendMessage_7";
}
