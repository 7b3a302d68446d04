/*
 * Holds the server base address and each endpoint URL as static strings, each built by appending a
 * path to base when the class is initialized. ApiClient compares request paths with
 * appLastVersionUrl's path to decide whether to skip its update check.
 */
package com.zendarix.ywzz.app.api;

public class ApiUrls {
    /**
     * Read once from the system property api.base, falling back to the default when it is unset;
     * the property must be set before this class loads to have any effect.
     */
    public static String base = System.getProperty("api.base", "https://api.app.example"); //服务器地址
    //通用
    public static String commonDataUrl = base + "/getCommonData";  //获取公用数据
    public static String shareUrl = base + "/share/getShare";  //获取分享信息
    public static String shareCallbackUrl = base + "/share/shareCallback";  //分享进入执行接口
    public static String feedbackUrl = base + "/home/feedback";  //反馈建议
    public static String registerUrl = base + "/member/register"; //注册
    public static String resetPwdUrl = base + "/member/resetPwd"; //重置密码
    /**
     * Requests to this and the other member endpoints that carry a password key have that value
     * hashed by ApiClient before sending.
     */
    public static String loginUrl = base + "/member/login";  //登录
    public static String updateMemberInfoUrl = base + "/member/updateMemberInfo";  //修改用户信息
    public static String captchaSendUrl = base + "/general/sms/getCaptcha"; //发送短信验证码
    public static String captchaCheckUrl = base + "/general/sms/checkCaptcha"; //验证短信验证码
    public static String verifyPasswordUrl = base + "/member/verificationPassword"; //验证原密码是否正确
    //首页
    public static String homeUrl = base + "/home/getHome"; //首页

    public static String projectListUrl = base + "/project/getProjectList"; //项目列表
    public static String businessProjectListUrl = base + "/business/getProjectList";  //业务列表
    /**
     * Unlike most endpoints, this one sits directly under base with no module segment, as do
     * getCommonData, commitAppError, getAppLastVersion and getStartAd.
     */
    public static String commitBusinessSettledUrl = base + "/commitBusinessSettled"; //提交商家入驻
    public static String tradeListUrl = base + "/wallet/getTradeList"; //查询钱包交易列表
    public static String rechargeUrl = base + "/wallet/recharge"; //充值
    public static String addBankUrl = base + "/wallet/addBank"; //添加银行卡
    public static String withdrawInfoUrl = base + "/wallet/getWithdrawInfo"; //获取提现信息
    public static String bankCardListUrl = base + "/wallet/getBankCardList"; //获取银行卡列表
    public static String deleteBankUrl = base + "/wallet/deleteBank"; //删除银行卡
    public static String withdrawUrl = base + "/wallet/withdraw"; //提现

    public static String memberAuthUrl = base + "/member/auth"; //实名认证
    public static String homePageUrl = base + "/member/getHomePage"; //用户主页
    public static String businessDetailsUrl = base + "/business/getDetails";  //业务详情
    public static String projectDetailUrl = base + "/project/getProject"; //项目详情
    public static String favoriteAddUrl = base + "/favorite/add"; //添加收藏
    public static String favoriteDeleteUrl = base + "/favorite/delete"; //删除收藏
    public static String favoriteListUrl = base + "/favorite/getList";  //获取收藏列表
    public static String combinationListUrl = base + "/project/getCombinationList"; //获取项目可组合列表

    public static String payProjectInfoUrl = base + "/order/getPayProjectInfo"; //选中项目查看合计金额
    /**
     * Uses the path /order/reGetPayOrderInfo, which differs from reGetPayInfoUrl's
     * /order/reGetPayInfo below, so the two must not be swapped.
     */
    public static String reGetPayOrderInfoUrl = base + "/order/reGetPayOrderInfo"; //重新取得支付信息
    public static String submitPayProjectUrl = base + "/order/submitPayProject"; //提交订单
    public static String payUrl = base + "/order/pay"; //支付
    public static String successPayInfoUrl = base + "/order/getSuccessPayInfo"; //成功支付信息
    public static String updatePasswordUrl = base + "/member/updatePassword"; //修改登录密码
    public static String updatePhoneUrl = base + "/member/updatePhone"; //修改手机号

    //订单
    public static String orderListUrl = base + "/order/getOrderList"; //获取订单列表
    public static String orderCompleteUrl = base + "/order/complete"; //完成订单
    public static String orderCancelUrl = base + "/order/cancel"; //取消订单
    public static String orderDeleteUrl = base + "/order/delete"; //删除订单
    public static String deleteGroupFailUrl = base + "/order/deleteGroupFail"; //删除拼团失败订单
    public static String reGetPayInfoUrl = base + "/order/reGetPayInfo"; //重新支付
    public static String orderDetailsUrl = base + "/order/getOrderDetails"; //订单详情

    public static String shopcarListUrl = base + "/shopcar/getList"; //购物车列表
    public static String exampleListUrl = base + "/example/getList"; //案例列表
    public static String messageListUrl = base + "/message/getList"; //消息列表

    public static String commitAppErrorUrl = base + "/commitAppError"; //提交app异常信息
    /**
     * ApiClient compares only this URL's path, /getAppLastVersion, with each request's path, so
     * responses from this endpoint never trigger checkUpdate, whatever version they report.
     */
    public static String appLastVersionUrl = base + "/getAppLastVersion"; //升级
    public static String shopcarAddUrl = base + "/shopcar/add"; //购物车添加
    public static String shopcarDeleteUrl = base + "/shopcar/delete"; //删除购物车

    public static String ticketListUrl = base + "/member/getTicketList"; //可用优惠劵列表

    public static String startAdUrl = base + "/getStartAd"; //获取开屏广告
}
