package com.zendarix.ywzz.app.api;

public class ApiUrls {
    //通用
    public static String commonDataUrl = "https://api.app.example/getCommonData";  //获取公用数据
    public static String shareUrl = "https://api.app.example/share/getShare";  //获取分享信息
    public static String shareCallbackUrl = "https://api.app.example/share/shareCallback";  //分享进入执行接口
    public static String feedbackUrl = "https://api.app.example/home/feedback";  //反馈建议
    public static String registerUrl = "https://api.app.example/member/register"; //注册
    public static String resetPwdUrl = "https://api.app.example/member/resetPwd"; //重置密码
    public static String loginUrl = "https://api.app.example/member/login";;  //登录
    public static String updateMemberInfoUrl = "https://api.app.example/member/updateMemberInfo";;  //修改用户信息
    public static String captchaSendUrl = "https://api.app.example/general/sms/getCaptcha"; //发送短信验证码
    public static String captchaCheckUrl = "https://api.app.example/general/sms/checkCaptcha"; //验证短信验证码
    public static String verifyPasswordUrl = "https://api.app.example/member/verificationPassword"; //验证原密码是否正确
    //首页
    public static String homeUrl = "https://api.app.example/home/getHome"; //首页

    public static String projectListUrl = "https://api.app.example/project/getProjectList"; //项目列表
    public static String businessProjectListUrl = "https://api.app.example/business/getProjectList";  //业务列表
    public static String commitBusinessSettledUrl = "https://api.app.example/commitBusinessSettled"; //提交商家入驻
    public static String tradeListUrl = "https://api.app.example/wallet/getTradeList";; //查询钱包交易列表
    public static String rechargeUrl = "https://api.app.example/wallet/recharge";; //充值
    public static String addBankUrl = "https://api.app.example/wallet/addBank";; //添加银行卡
    public static String withdrawInfoUrl = "https://api.app.example/wallet/getWithdrawInfo"; //获取提现信息
    public static String bankCardListUrl = "https://api.app.example/wallet/getBankCardList"; //获取银行卡列表
    public static String deleteBankUrl = "https://api.app.example/wallet/deleteBank"; //删除银行卡
    public static String withdrawUrl = "https://api.app.example/wallet/withdraw"; //提现

    public static String memberAuthUrl = "https://api.app.example/member/auth"; //实名认证
    public static String homePageUrl = "https://api.app.example/member/getHomePage"; //用户主页
    public static String businessDetailsUrl = "https://api.app.example/business/getDetails";;;  //业务详情
    public static String projectDetailUrl = "https://api.app.example/project/getProject";; //项目详情
    public static String favoriteAddUrl = "https://api.app.example/favorite/add";; //添加收藏
    public static String favoriteDeleteUrl = "https://api.app.example/favorite/delete"; //删除收藏
    public static String favoriteListUrl = "https://api.app.example/favorite/getList";  //获取收藏列表
    public static String combinationListUrl = "https://api.app.example/project/getCombinationList";; //获取项目可组合列表

    public static String payProjectInfoUrl = "https://api.app.example/order/getPayProjectInfo"; //选中项目查看合计金额
    public static String reGetPayOrderInfoUrl = "https://api.app.example/order/reGetPayOrderInfo"; //重新取得支付信息
    public static String submitPayProjectUrl = "https://api.app.example/order/submitPayProject"; //提交订单
    public static String payUrl = "https://api.app.example/order/pay"; //支付
    public static String successPayInfoUrl = "https://api.app.example/order/getSuccessPayInfo"; //成功支付信息
    public static String updatePasswordUrl = "https://api.app.example/member/updatePassword"; //修改登录密码
    public static String updatePhoneUrl = "https://api.app.example/member/updatePhone"; //修改手机号

    //订单
    public static String orderListUrl = "https://api.app.example/order/getOrderList"; //获取订单列表
    public static String orderCompleteUrl = "https://api.app.example/order/complete"; //完成订单
    public static String orderCancelUrl = "https://api.app.example/order/cancel"; //取消订单
    public static String orderDeleteUrl = "https://api.app.example/order/delete"; //删除订单
    public static String deleteGroupFailUrl = "https://api.app.example/order/deleteGroupFail"; //删除拼团失败订单
    public static String reGetPayInfoUrl = "https://api.app.example/order/reGetPayInfo"; //重新支付
    public static String orderDetailsUrl = "https://api.app.example/order/getOrderDetails"; //订单详情

    public static String shopcarListUrl = "https://api.app.example/shopcar/getList"; //购物车列表
    public static String exampleListUrl = "https://api.app.example/example/getList"; //案例列表
    public static String messageListUrl = "https://api.app.example/message/getList"; //消息列表

    public static String commitAppErrorUrl = "https://api.app.example/commitAppError"; //提交app异常信息
    public static String appLastVersionUrl = "https://api.app.example/getAppLastVersion"; //升级
    public static String shopcarAddUrl = "https://api.app.example/shopcar/add"; //购物车添加
    public static String shopcarDeleteUrl = "https://api.app.example/shopcar/delete"; //删除购物车

    public static String ticketListUrl = "https://api.app.example/member/getTicketList"; //可用优惠劵列表

    public static String startAdUrl = "https://api.app.example/getStartAd"; //获取开屏广告
}
